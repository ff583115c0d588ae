/*
 * Builds a vertical screen in code with a Send button, a name field and a three-item list; the
 * button sends the field's current text as a custom event through the recorder API.
 */
package app.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.capture.SessionManager;

/**
 * The example host app's screen: a button, a text field and a list.
 */
public class ExampleActivity extends Activity {

    public Button button;
    public EditText field;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        button = new Button(this);
        button.setText("Send");
        // The field is read only when the button is clicked, after onCreate has assigned it, so
        // creating the button before the field is fine.
        button.setOnClickListener(v -> SessionManager.getApi().sendCustomEvent("BUTTON", "text", field.getText().toString()));
        field = new EditText(this);
        field.setHint("Name");
        list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"One", "Two", "Three"}));
        root.addView(button);
        root.addView(field);
        root.addView(list);
        setContentView(root);
    }
}
