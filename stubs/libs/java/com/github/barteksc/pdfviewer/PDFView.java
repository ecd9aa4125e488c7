// Stand-in for barteksc's android-pdf-viewer (com.github.barteksc:android-pdf-viewer), which no registry serves
// here: a plain View that loads the PDF's bytes from the app's assets; it renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
    private byte[] mDocument;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String mAssetName;

        private Configurator(String assetName) {
            mAssetName = assetName;
        }

        /**
         * Reads the whole asset on the calling thread and keeps its bytes, unlike the library,
         * which decodes and renders the document in the background.
         */
        public void load() {
            try (InputStream in = getContext().getAssets().open(mAssetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                mDocument = out.toByteArray();
            } catch (IOException e) {
                Log.e("PDFView", "load pdf error", e);
            }
        }
    }
}
