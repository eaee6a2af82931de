/*
 * Loads a bundled asset as one string, such as the member-type list that JsonParser reads.
 */
package com.nortedor.nortedor_prod.utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonFileReader {

    /**
     * The whole asset as UTF-8 text, or "" when it cannot be read.
     */
    public String readAssetFile(Context ctx, String name) {
        InputStream inputStream = null;
        try {
            inputStream = ctx.getAssets().open(name);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Bytes are gathered whole and decoded once at the end, so a UTF-8 character split
            // across two 4096-byte reads stays intact.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on success and failure alike, so the asset stream is closed even after a read
            // error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
