/*
 * Names the content provider URI parts and column keys used to look up an ABI-specific runtime
 * library entry.
 */
package com.pelvovik.xrenv.util;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

public class RuntimeContract {

    public static final String AUTHORITY = "com.pelvovik.provider.runtimeprovider";

    public static final String CONTENT_SCHEME = "content";
    public static final String BASE_PATH = "runtime";

    public static final String ABI_PATH = "abi";

    public static final class IrisXRRuntime {
        public static final String TABLE_PATH = "irisxr";

        /**
         * Implements BaseColumns, so _ID and _COUNT come with the three columns declared here. The
         * private constructor blocks instantiation.
         */
        public static final class Columns implements BaseColumns {
            /**
             * 包名
             */
            public static final String PACKAGE_NAME = "package_name";

            /**
             * so文件名
             */
            public static final String SO_FILENAME = "so_filename";

            /**
             * so文件所在包安装位置
             */
            public static final String NATIVE_LIB_DIR = "native_lib_dir";

            private Columns() {
            }
        }

        /**
         * The path segments are runtime, abi, the ABI name, irisxr, and then id 0 from appendId.
         * For example, "arm64-v8a" yields runtime/abi/arm64-v8a/irisxr/0 under AUTHORITY.
         */
        public static Uri makeContentUri(String abi) {
            if (abi == null) {
                // A null ABI falls back to the first entry of the device's supported ABIs, which
                // is its most preferred one.
                abi = Build.SUPPORTED_ABIS[0];
            }

            Uri.Builder builder = new Uri.Builder()
                    .scheme(CONTENT_SCHEME)
                    .authority(AUTHORITY)
                    .appendPath(BASE_PATH)
                    .appendPath(ABI_PATH)
                    .appendPath(abi)
                    .appendPath(TABLE_PATH);
            ContentUris.appendId(builder, 0L);
            return builder.build();
        }
    }

    private RuntimeContract() {
    }
}
