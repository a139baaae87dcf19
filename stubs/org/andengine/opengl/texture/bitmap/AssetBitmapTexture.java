// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.opengl.texture.bitmap;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;

/** Reads only the image's size from the asset (PNG header, else BitmapFactory's bounds). */
public class AssetBitmapTexture implements ITexture {
    private final int mWidth;
    private final int mHeight;
    private boolean mLoadedToHardware;

    public AssetBitmapTexture(TextureManager pTextureManager, AssetManager pAssetManager, String pAssetPath) throws IOException {
        try (DataInputStream in = new DataInputStream(pAssetManager.open(pAssetPath))) {
            byte[] header = new byte[16];
            in.readFully(header);
            if ((header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
                mWidth = in.readInt();
                mHeight = in.readInt();
                // In this stub the size is read from the asset's PNG header, or else from
                // BitmapFactory's bounds, and nothing is decoded for drawing.
                return;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = pAssetManager.open(pAssetPath)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + pAssetPath);
        }
        mWidth = options.outWidth;
        mHeight = options.outHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Sets the flag at once; AndEngine instead queues the texture with its TextureManager and
     * uploads it on the GL thread, so isLoadedToHardware turns true only later.
     */
    public void load() {
        mLoadedToHardware = true;
    }

    public void unload() {
        mLoadedToHardware = false;
    }

    public boolean isLoadedToHardware() {
        return mLoadedToHardware;
    }
}
