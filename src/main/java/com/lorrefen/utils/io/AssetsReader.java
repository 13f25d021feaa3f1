/*
 * Reads a whole asset file into one string through a reader with the platform default charset.
 */
package com.lorrefen.utils.io;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetsReader {

    public static String text(Context context, String fn) {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = context.getAssets().open(fn);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            // readLine strips line breaks, so lines are joined with no separator.
            while ((line = reader.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            // After an IOException, whatever was read so far is returned, possibly an empty
            // string.
            e.printStackTrace();
        }
        return sb.toString();
    }

}
