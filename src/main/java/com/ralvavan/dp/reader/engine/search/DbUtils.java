package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a bundled SQL script (a class path resource, else an asset) statement by statement. Statements
 * end with ';' at the end of a line, so trigger bodies may hold inner ';'.
 */
public class DbUtils {

    public static void executeSqlScript(Context context, SQLiteDatabase db, String scriptPath) throws IOException {
        InputStream in = DbUtils.class.getClassLoader().getResourceAsStream(scriptPath);
        if (in == null) {
            in = context.getAssets().open(scriptPath);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder statement = new StringBuilder();
        for (String line : out.toString("UTF-8").split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) continue;
            statement.append(line).append('\n');
            if (trimmed.endsWith(";") && (!statement.toString().toUpperCase().contains("CREATE TRIGGER") || trimmed.toUpperCase().startsWith("END"))) {
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
    }
}
