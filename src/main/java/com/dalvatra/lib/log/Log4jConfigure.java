/*
 * Sets up log4j for the app. configure(Context) fills a Builder with logcat on, the app's "log"
 * folder from StorageUtil and the default name, and configure(Builder) turns any Builder into a
 * LogConfigurator. A LogFileFinder picks the file in the folder, and the configurator gets its
 * absolute path, the roll-over size, the logcat choice and DEBUG as the root level before
 * configure() applies them.
 */
package com.dalvatra.lib.log;

import android.content.Context;

import com.dalvatra.lib.util.StorageUtil;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

import java.io.File;

/**
 * log4j 配置：日志写入指定目录下按大小滚动的文件，可同时输出到 logcat
 */
public class Log4jConfigure {
    private static final String DEFAULT_LOG_NAME = "app";
    private static final String LOG_FOLDER = "log";
    private static final String LOG_SUFFIX = ".log";
    /**
     * 1024 * 1024 = 1,048,576 bytes, so by default a file rolls over at 1 MiB.
     */
    private static final long DEFAULT_FILE_SIZE = 1024 * 1024;

    /**
     * logcat on, files in the app's log folder under the default name.
     */
    public static void configure(Context context) {
        configure(Builder.newBuilder()
                .useLogCat(true)
                .fileFolder(StorageUtil.getFilePath(context, LOG_FOLDER))
                .fileName(DEFAULT_LOG_NAME));
    }

    public static void configure(Builder builder) {
        // The file found by its suffix is written on, so a restart keeps the same log file.
        File logFile = new LogFileFinder(builder.fileName, builder.fileFolder)
                .findOrCreate(builder.fileName + LOG_SUFFIX);
        LogConfigurator configurator = new LogConfigurator();
        configurator.setFileName(logFile.getAbsolutePath());
        configurator.setMaxFileSize(builder.fileSize);
        configurator.setUseLogCatAppender(builder.useLogCat);
        // With DEBUG as the root level, debug, info, warn, error and fatal messages all pass; only
        // trace is dropped.
        configurator.setRootLevel(Level.DEBUG);
        // Nothing takes effect before this call, so every Builder setting must be made before
        // configure(Builder) runs.
        configurator.configure();
    }

    public static class Builder {
        private boolean useLogCat = true;
        private String fileFolder;
        private String fileName = DEFAULT_LOG_NAME;
        private long fileSize = DEFAULT_FILE_SIZE;

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder useLogCat(boolean useLogCat) {
            this.useLogCat = useLogCat;
            return this;
        }

        public Builder fileFolder(String fileFolder) {
            this.fileFolder = fileFolder;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * The size in bytes at which the file rolls over.
         */
        public Builder fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }
    }
}
