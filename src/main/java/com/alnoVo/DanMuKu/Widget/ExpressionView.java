/*
 * An eight-column grid shows every emoji from ExpressionCache as large centred text. A tap
 * replaces the selection of the bound EditText with that emoji, and does nothing until
 * setInputText has given it a field.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

/** The emoji panel: a tap writes the emoji at the cursor of the field it serves. */
public class ExpressionView extends GridView {
    private EditText inputText;

    public ExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(8);
        // The layout resource 0 is never inflated, because getView builds its own TextView cells
        // and reuses recycled ones.
        setAdapter(new ArrayAdapter<String>(context, 0, ExpressionCache.get()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView == null ? new TextView(getContext()) : (TextView) convertView;
                cell.setText(getItem(position));
                cell.setTextSize(24);
                cell.setGravity(Gravity.CENTER);
                return cell;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (inputText != null) {
                    // getSelectionStart and getSelectionEnd give -1 when the field has no
                    // selection, so both are clamped to 0; min and max order them because a
                    // backward selection has its start past its end. Example: a cursor at 5
                    // inserts at 5, and a selection of 8..3 replaces 3..8.
                    int start = Math.max(inputText.getSelectionStart(), 0);
                    int end = Math.max(inputText.getSelectionEnd(), 0);
                    inputText.getText().replace(Math.min(start, end), Math.max(start, end), (String) parent.getItemAtPosition(position));
                }
            }
        });
    }

    public void setInputText(EditText editText) {
        inputText = editText;
    }
}
