/*
 * Shows a label and a text field for each editable instance field of sRef, found by reflection
 * through its class and superclasses, and keeps the field-to-editor pairs in _editors. The OK
 * button parses each text back into its field's type, runs sRefresher, then closes the screen. The
 * caller must set sRef, and optionally sRefresher, before starting the activity, since both are
 * static and are read in onCreate and on save.
 */
package com.ralvavan.utils.debug;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug screen: edits the plain fields (numbers, booleans, strings) of the object handed over in
 * {@link #sRef}, then runs {@link #sRefresher} so that the caller redraws with the new values.
 */
public class ModelEditor extends Activity {

    public static Object sRef;

    public static Runnable sRefresher;

    /**
     * Linked map, so fields are written back in the order they are shown.
     */
    private final Map<Field, EditText> _editors = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (sRef != null) {
            // Walks up the hierarchy and stops before Object, so inherited fields are listed after
            // the class's own, and Object's fields are never shown.
            for (Class<?> type = sRef.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !isEditable(field.getType())) {
                        continue;
                    }
                    // Lets private fields be read here and written in apply.
                    field.setAccessible(true);
                    TextView label = new TextView(this);
                    label.setText(field.getName());
                    EditText editor = new EditText(this);
                    editor.setInputType(InputType.TYPE_CLASS_TEXT);
                    try {
                        // String.valueOf shows a null field as "null" and a char as itself.
                        editor.setText(String.valueOf(field.get(sRef)));
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is shown disabled but stays in _editors.
                        editor.setEnabled(false);
                    }
                    list.addView(label);
                    list.addView(editor);
                    _editors.put(field, editor);
                }
            }
        }
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(v -> {
            apply();
            if (sRefresher != null) {
                sRefresher.run();
            }
            finish();
        });
        list.addView(save);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /**
     * Primitives include char, which apply handles; Character is not accepted.
     */
    private static boolean isEditable(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class || type == Float.class
                || type == Double.class || type == Short.class || type == Byte.class || type == Boolean.class;
    }

    private void apply() {
        for (Map.Entry<Field, EditText> entry : _editors.entrySet()) {
            Field field = entry.getKey();
            String text = entry.getValue().getText().toString();
            Class<?> type = field.getType();
            try {
                if (type == String.class) {
                    field.set(sRef, text);
                } else if (type == int.class || type == Integer.class) {
                    // Numbers are trimmed first; a bad number throws NumberFormatException, which
                    // is an IllegalArgumentException, so it is caught below and only that field is
                    // left unchanged.
                    field.set(sRef, Integer.valueOf(text.trim()));
                } else if (type == long.class || type == Long.class) {
                    field.set(sRef, Long.valueOf(text.trim()));
                } else if (type == float.class || type == Float.class) {
                    field.set(sRef, Float.valueOf(text.trim()));
                } else if (type == double.class || type == Double.class) {
                    field.set(sRef, Double.valueOf(text.trim()));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Boolean.valueOf gives true only for "true" in any case; any other text
                    // stores false.
                    field.set(sRef, Boolean.valueOf(text.trim()));
                } else if (type == short.class || type == Short.class) {
                    field.set(sRef, Short.valueOf(text.trim()));
                } else if (type == byte.class || type == Byte.class) {
                    field.set(sRef, Byte.valueOf(text.trim()));
                } else if (type == char.class) {
                    // Exactly one character is required, with no trimming, so " a" is rejected.
                    if (text.length() != 1) {
                        throw new IllegalArgumentException("expected a single character");
                    }
                    field.set(sRef, text.charAt(0));
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // A failed field is logged and skipped, and the loop goes on with the remaining
                // fields.
                AQLog.w("ModelEditor", field.getName() + ": " + e.getMessage());
            }
        }
    }
}
