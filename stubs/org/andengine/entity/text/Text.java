// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity.text;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Its size follows the font and the text: one line height per line, and 0.6 line heights per
 * character of the longest line. The character capacity is not enforced.
 */
public class Text extends Shape {
    private final IFont mFont;
    private CharSequence mText;

    public Text(float pX, float pY, IFont pFont, CharSequence pText, VertexBufferObjectManager pVertexBufferObjectManager) {
        this(pX, pY, pFont, pText, pText.length(), pVertexBufferObjectManager);
    }

    public Text(float pX, float pY, IFont pFont, CharSequence pText, int pCharactersMaximum, VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, 0, 0, pVertexBufferObjectManager);
        mFont = pFont;
        setText(pText);
    }

    public void setText(CharSequence pText) {
        mText = pText;
        String[] lines = pText.toString().split("\n", -1);
        int longest = 0;
        for (String line : lines) {
            longest = Math.max(longest, line.length());
        }
        float lineHeight = mFont.getLineHeight();
        setSize(longest * lineHeight * 0.6f, lines.length * lineHeight);
    }

    public CharSequence getText() {
        return mText;
    }

    /** Alignment only affects drawing. */
    public void setTextOptions(TextOptions pTextOptions) {
    }
}
