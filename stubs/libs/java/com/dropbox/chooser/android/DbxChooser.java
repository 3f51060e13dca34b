// Stand-in for the Dropbox Chooser (com.dropbox.chooser.android): picking a file in the Dropbox app.
package com.dropbox.chooser.android;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * The chooser is another app: launch starts, for the fragment's result with the given request
 * code, an intent with action ACTION_CHOOSE and extras "app_key" and "result_type" ("direct").
 * It answers RESULT_OK with "link" (the file's direct link, a URI string) and "name" (its file
 * name), or RESULT_CANCELED.
 */
public class DbxChooser {

    public static final String ACTION_CHOOSE = "com.dropbox.android.intent.action.CHOOSE";

    public enum ResultType {
        DIRECT_LINK("direct");

        private final String name;

        ResultType(String name) {
            this.name = name;
        }
    }

    private final String appKey;
    private ResultType resultType = ResultType.DIRECT_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType type) {
        resultType = type;
        return this;
    }

    public void launch(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(ACTION_CHOOSE)
                .putExtra("app_key", appKey)
                .putExtra("result_type", resultType.name), requestCode);
    }

    public static class Result {

        private final Uri link;
        private final String name;

        public Result(Intent intent) {
            String l = intent.getStringExtra("link");
            link = l != null ? Uri.parse(l) : null;
            name = intent.getStringExtra("name");
        }

        public Uri getLink() {
            return link;
        }

        public String getName() {
            return name;
        }
    }
}
