/*
 * Settings screen that loads a playback speed and two on/off options from a private file, shows
 * them in a spinner and two switches, and writes them back when OK is pressed. getSpeed fills the
 * fields and switch states first, and onCreate then picks the spinner position from m_speed. After
 * that the listeners keep the fields in step with the widgets, and onClickSpeedOK saves the fields
 * as one semicolon-separated line and closes the screen. Other buttons open a web page, the terms
 * screen or the privacy policy screen, or just close.
 */
package android.jiangsp.avrepeaterble;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {
    /**
     * These three values are what onClickSpeedOK saves, and their starting values equal the
     * fallbacks getSpeed applies when the file can't be read.
     */
    private float m_speed = 1.0f;
    private boolean m_5minOff = true;
    private boolean m_repeatOnlyOne = false;
    private String deadline;
    private TextView textView;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getSupportActionBar().setTitle("设置");

        //设置spinner
        Spinner spinner = findViewById(R.id.spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        //设置默认值
        getSpeed();
        // getSpeed must run first so m_speed holds the saved value. The branches map speed bands
        // to spinner positions, highest first: a saved 0.8 fails > 1.19 and > 0.99 but passes >
        // 0.79, giving index 2. Speeds at or below 0.19 fall back to index 1, the same position as
        // 1.0.
        int indexSelected = 0;
        if (m_speed > 1.19) {
            indexSelected = 0;
        } else if (m_speed > 0.99) {
            indexSelected = 1;
        } else if (m_speed > 0.79) {
            indexSelected = 2;
        } else if (m_speed > 0.59) {
            indexSelected = 3;
        } else if (m_speed > 0.39) {
            indexSelected = 4;
        } else if (m_speed > 0.19) {
            indexSelected = 5;
        } else {
            indexSelected = 1;
        }
        spinner.setSelection(indexSelected, true);

        //Spinner选择动作
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            //选择事件
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Characters 2 through 4 of the chosen label are parsed as the speed, so each
                // label must hold a number at exactly that place, or parseFloat throws inside the
                // listener.
                String spinner_item = adapter.getSelectedItem().toString().substring(2, 5);
                m_speed = Float.parseFloat(spinner_item);
            }

            //未选时默认事件
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Both switches only copy their state into fields; nothing is saved until onClickSpeedOK
        // runs.
        Switch repeatOnce_switch = findViewById(R.id.repeatOnce_switch);
        repeatOnce_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    m_repeatOnlyOne = true;
                } else {
                    m_repeatOnlyOne = false;
                }
            }
        });

        Switch bleOff_switch = findViewById(R.id.ble5minOff_switch);
        bleOff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    m_5minOff = true;
                } else {
                    m_5minOff = false;
                }
            }
        });

    }

    /**
     * Reads the saved line, splits it on ';' and expects three fields: the speed, then the
     * power-off flag where "0" means on, then the repeat-once flag where "0" means off. The
     * switches are set here directly because their listeners are attached only after this call in
     * onCreate.
     */
    private void getSpeed() {
        //读取所选设置
        try {
            FileInputStream fis = this.openFileInput("myspeedfile");
            InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
            // The buffer is sized from the byte count the stream reports, and a single read fills
            // it.
            char[] input = new char[fis.available()];
            isr.read(input);
            isr.close();
            fis.close();
            String writeString = new String(input);
            String[] splitWrite = writeString.split(";");
            m_speed = Float.parseFloat(splitWrite[0]);
            if (splitWrite[1].equals("0") ) {
                m_5minOff = true;
                Switch bleOff_switch = findViewById(R.id.ble5minOff_switch);
                bleOff_switch.setChecked(true);
            } else {
                m_5minOff  = false;
                Switch bleOff_switch = findViewById(R.id.ble5minOff_switch);
                bleOff_switch.setChecked(false);
            }
            if (splitWrite[2].equals("0")) {
                m_repeatOnlyOne = false;
                Switch repeatOnceSwitch = findViewById(R.id.repeatOnce_switch);
                repeatOnceSwitch.setChecked(false);
            } else {
                m_repeatOnlyOne = true;
                Switch repeatOnceSwitch = findViewById(R.id.repeatOnce_switch);
                repeatOnceSwitch.setChecked(true);

            }
        } catch (Exception e) {
            // Any failure, such as a missing file, fewer than three fields or a bad number, resets
            // the speed to 1.0, the power-off switch to on and the repeat-once switch to off.
            e.printStackTrace();
            m_speed = 1.0f;
            m_5minOff = true;
            Switch bleOff_switch = findViewById(R.id.ble5minOff_switch);
            bleOff_switch.setChecked(true);
            m_repeatOnlyOne = false;
            Switch repeatOnceSwitch = findViewById(R.id.repeatOnce_switch);
            repeatOnceSwitch.setChecked(false);
        }
    }

    public void onClickSpeedOK(View v) {
        //写入所选设置
        try {
            FileOutputStream fos = this.openFileOutput("myspeedfile",Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            // One decimal place keeps the value on the steps the index mapping in onCreate
            // expects. The point is kept in every locale, as Float.parseFloat reads it back.
            String writeString = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT)).format(m_speed);
            // The flags use the same meaning getSpeed reads back: power-off on gives ";0" and
            // repeat-once on gives ";1". For speed 0.8 with power-off on and repeat-once off, the
            // file holds "0.8;0;0".
            if (m_5minOff) { writeString = writeString + ";0"; } else { writeString = writeString + ";1";}
            if (!m_repeatOnlyOne) { writeString = writeString + ";0"; } else { writeString = writeString + ";1";}
            osw.write(writeString);
            osw.flush();
            fos.flush();
            osw.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The screen closes even when writing failed; the error is only printed.
        finish();
    }

    public void onClickWangdiangR(View view) {
        // The page opens in whichever app handles web links.
        Uri uri = Uri.parse("https://shop.example/");
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(it);
    }

    public void onClickUserTerms(View v) {

        Intent myintent = new Intent(this, TermsActivity.class);
        startActivity(myintent);
    }

    public void onClickPrivacyPolicy(View v) {

        Intent myintent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(myintent);
    }

    public void onClickClose(View v) {
        finish();
    }
}
