/*
 * Chooses the file a log is written to in one directory. findOrCreate reuses a file whose name
 * ends with a given suffix, create builds a new timestamped name, and resolve rewrites the tail of
 * an existing name. The class acts as its own FileFilter: findOrCreate and create store the suffix
 * field first, and accept then reads it, so a suffix must be set before accept runs.
 */
package com.dalvatra.lib.log;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 返回一个日志文件：如果存在则获取其引用，否则创建
 *
 */
class LogFileFinder implements FileFilter {
    /**
     * 日期时间格式化
     */
    private static String DATE_PATTERN = "yyyyMMddHHmmss";

    /**
     * 日志基本文件名
     */
    private String baseName;
    /**
     * 目录
     */
    private String dir;

    /**
     * 文件过滤后缀
     */
    private String suffix;

    LogFileFinder(String baseName, String dir) {
        this.baseName = baseName;
        this.dir = dir;
    }

    LogFileFinder setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    /**
     * 截取文件名中最后一个分隔符之前的部分并拼接新的结尾，否则重新创建
     */
    File resolve(String newSuffix, String fileDiv, String fileName) {
        // Keeps the text before the last fileDiv and appends newSuffix. For example, "a_b_old"
        // with "_" and "_new" gives "a_b_new". The separator itself is dropped, so newSuffix must
        // carry it.
        int lastIndex = fileName.lastIndexOf(fileDiv);
        // 找不到分隔符说明文件名从未被格式化过，直接创建
        if (lastIndex < 0) {
            // The result then gets create's timestamp prefix instead of fileName's stem.
            return create(newSuffix);
        }
        return new File(dir, fileName.substring(0, lastIndex) + newSuffix);
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.getName().endsWith(suffix);
    }

    File findOrCreate(String suffix) {
        setSuffix(suffix);
        // listFiles calls accept on each entry, which compares it with the suffix stored just
        // above.
        File[] files = new File(dir).listFiles(this);
        // 目录无法读取，直接创建
        if (files == null) {
            return create(suffix);
        }

        // 保留一个，删除其余日志文件
        if (files.length > 1) {
            // Starts at 1 so the first listed entry survives; File.listFiles guarantees no order,
            // so which file is kept is not fixed. Delete results are ignored, so any file that
            // fails to delete is found again on the next call.
            for (int i = 1; i < files.length; i++) {
                //noinspection ResultOfMethodCallIgnored
                files[i].delete();
            }
            return files[0];
        }

        // 只取第一个
        if (files.length > 0) {
            return files[0];
        }

        return create(suffix);
    }

    File create(String suffix) {
        setSuffix(suffix);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        // The name is a 14-digit timestamp, an underscore, then the suffix, so it ends with the
        // suffix and a later findOrCreate with the same suffix finds it; two calls within the same
        // second produce the same name.
        String newLogFileName = String.format("%s_%s", formatter.format(new Date()), suffix);
        return new File(dir, newLogFileName);
    }
}
