/*
 * Runs bridge actions that take a string, on the UI thread. Operation 0 opens data as a URL, 1
 * launches a create-document picker titled data, and 2 passes data to MainActivity.sendReport. Any
 * other value opens a messaging link carrying data and falls back to sendReport if that fails.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import dj.masruuf.MainActivity;

// UI thread tasks that take a string
public final class BridgeUrlTask implements Runnable {
    public final int operation; public final NativeBridge bridge; public final String data;
    public BridgeUrlTask(NativeBridge bridge, String data, int operation) { this.operation = operation; this.bridge = bridge; this.data = data; }
    @Override public void run() { 
        switch(operation) {
            case 0: try { bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data))); } catch (Exception ignored) {} break;
            case 1: {
                MainActivity activity = bridge.activity;
                try {
                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    create.addCategory(Intent.CATEGORY_OPENABLE);
                    create.setType("application/octet-stream");
                    create.putExtra(Intent.EXTRA_TITLE, data);
                    activity.startActivityForResult(create, 44);
                } catch (Exception e) {
                    // The launch failed, so no result will come back to use the content that
                    // NativeBridge.saveFile stashed; it is dropped and the page is told the save
                    // failed.
                    activity.pendingFileContent = null;
                    activity.runJs("window.onFileSaved&&window.onFileSaved(false)");
                }
                break;
            }
            case 2: MainActivity.sendReport(bridge.activity, data); break;
            // Uri.encode percent-escapes the text so spaces, ampersands and newlines stay inside
            // the text query parameter.
            default: try { bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/10000000000?text="+Uri.encode(data)))); } catch (Exception e) { MainActivity.sendReport(bridge.activity, data); } break;
        }
    }
}
