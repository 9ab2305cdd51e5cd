/*
 * Collects a new member's basic profile (nickname, sex, region, school, blood type, religion,
 * smoking and drinking) into a HashMap of sign-up fields. When the Join extra is true, the map
 * comes from the launching intent and gains the email saved in the login preferences. Once every
 * check in onClick passes, the map is handed on to JoinMemberAppealActivity. The nickname is
 * checked twice. When the field loses focus, it is passed with the map to a MultipartHttpAsyncTask
 * whose reply is shown as a toast, and it is checked locally again when next is pressed. A
 * RESULT_OK from the next screen closes this one too, while the back key offers a dialog that
 * clears the saved email and returns to LoginActivity.
 */
package com.seldatix.join;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.seldatix.datatype.DBDataType;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.CustomStringFilter;
import com.seldatix.util.InputFilterWithKorEngNum;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;

import java.util.HashMap;

import static com.seldatix.varymeeting.LoginActivity.mLoginEditor;
import static com.seldatix.varymeeting.LoginActivity.mLoginSharedpreferences;

/**
 * Acts as its own View.OnClickListener, so one onClick serves both the nickname info button and
 * the next button, told apart by view id.
 */
public class JoinMemberBasicActivity extends AppCompatActivity implements View.OnClickListener {

    EditText nickNameInput;
    ImageButton nickNameImgBtn;
    RadioButton manRadio, womanRadio, bloodARadio, bloodBRadio, bloodORadio, bloodABRadio;
    EditText regionInput;
    Spinner regionSpinner, religionSpinner, drinkSpinner, smokeSpinner;

    /**
     * Sign-up fields gathered so far. Each put replaces an earlier value with the same key, so
     * pressing next again overwrites entries rather than adding more.
     */
    HashMap<String,String> joinMap;

    EditText schoolInput;

    /**
     * Set to true only from the Join extra; onBackPressed reads it to decide whether the cancel
     * dialog appears.
     */
    private boolean JOIN = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_member_basic);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));

        }
        // The preferences and editor are static fields on LoginActivity. They are created here
        // when this screen is reached without them, because the email lookup below and the back
        // dialog both use them.
        if(mLoginSharedpreferences == null)
        {
            mLoginSharedpreferences = getSharedPreferences("login_info", MODE_PRIVATE);
            mLoginEditor = mLoginSharedpreferences.edit();
        }

        nickNameInput = (EditText)findViewById(R.id.join_member_basic_nickname_input);
        nickNameImgBtn = (ImageButton)findViewById(R.id.join_member_basic_nickname_info_imgbtn);
        manRadio = (RadioButton)findViewById(R.id.join_member_basic_man_radio);
        womanRadio = (RadioButton)findViewById(R.id.join_member_basic_woman_radio);
        regionSpinner = (Spinner)findViewById(R.id.join_member_basic_region_spinner);
        schoolInput = (EditText)findViewById(R.id.join_member_basic_school_input);
        bloodARadio = (RadioButton)findViewById(R.id.activity_join_member_basic_blood_a);
        bloodBRadio = (RadioButton)findViewById(R.id.activity_join_member_basic_blood_b);
        bloodORadio = (RadioButton)findViewById(R.id.activity_join_member_basic_blood_o);
        bloodABRadio = (RadioButton)findViewById(R.id.activity_join_member_basic_blood_ab);
        religionSpinner = (Spinner)findViewById(R.id.join_member_basic_religion_spinner);
        drinkSpinner = (Spinner)findViewById(R.id.join_member_basic_drink_spinner);
        smokeSpinner = (Spinner)findViewById(R.id.join_member_basic_smoke_spinner);

        nickNameImgBtn.setOnClickListener(this);

        religionSpinner = (Spinner)findViewById(R.id.join_member_basic_religion_spinner);


        Button nextBtn = (Button)findViewById(R.id.join_member_info_activity_next_btn);


        // setFilters replaces the whole filter array, including any length limit from the layout,
        // so the 2 to 10 character limits depend on the checks in the focus listener and onClick.
        nickNameInput.setFilters(new InputFilter[]{new InputFilterWithKorEngNum()});
        schoolInput.setFilters(new InputFilter[]{new InputFilterWithKorEngNum()});

        // Each spinner is filled from a string-array resource through the spinner_text layout. The
        // text of the chosen item is what the checks in onClick read.
        ArrayAdapter<String> regionA = new ArrayAdapter<>(this, R.layout.spinner_text);
        regionA.addAll(getResources().getStringArray(R.array.regions));
        regionSpinner.setAdapter(regionA);

        ArrayAdapter<String> religionA = new ArrayAdapter<String>(this, R.layout.spinner_text);
        religionA.addAll(getResources().getStringArray(R.array.religion_cases));
        religionSpinner.setAdapter(religionA);

        ArrayAdapter<String> drinkA = new ArrayAdapter<>(this, R.layout.spinner_text);
        drinkA.addAll(getResources().getStringArray(R.array.drink_cases));
        drinkSpinner.setAdapter(drinkA);

        ArrayAdapter<String> smokeA = new ArrayAdapter<>(this, R.layout.spinner_text);
        smokeA.addAll(getResources().getStringArray(R.array.smoke_cases));
        smokeSpinner.setAdapter(smokeA);


        // A copy of the drink spinner's background is tinted and each spinner gets its own copy
        // of it. newDrawable() makes the copy, so the color filter lands on it and not on the
        // drawable the drink spinner was inflated with.
        Drawable spinnerDrawable = drinkSpinner.getBackground().getConstantState().newDrawable();
        spinnerDrawable.setColorFilter(getResources().getColor(R.color.colorBasicBtn), PorterDuff.Mode.SRC_ATOP);
        regionSpinner.setBackground(spinnerDrawable.getConstantState().newDrawable());
        religionSpinner.setBackground(spinnerDrawable.getConstantState().newDrawable());
        drinkSpinner.setBackground(spinnerDrawable.getConstantState().newDrawable());
        smokeSpinner.setBackground(spinnerDrawable);


        nickNameInput.requestFocus();
        // JOIN and the button tag are only set up on this branch. Without the extra, the next
        // button has no listener, the back key shows no dialog and a fresh map carries only the
        // nickname-check address.
        if(getIntent().getBooleanExtra("Join",false)){
            JOIN = getIntent().getBooleanExtra("Join", false);
            nextBtn.setTag("Join");
            nextBtn.setOnClickListener(this);
            // Unchecked cast of the map built by the previous screen. It is extended in place, not
            // copied.
            joinMap = (HashMap<String,String>)getIntent().getSerializableExtra("joinMap");
            joinMap.put("email",mLoginSharedpreferences.getString("email", ""));
            joinMap.put("http",getResources().getString(R.string.http_check_nick));

        } else {
            joinMap = new HashMap<>();
            joinMap.put("http",getResources().getString(R.string.http_check_nick));
        }
        nickNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the nickname field, not on each
                // keystroke.
                if (!hasFocus) {
                    // A true result from EnglishFilter() rejects the text. The field is cleared,
                    // and focus is requested 100 ms later rather than at once, so the request runs
                    // after the focus change in progress has finished.
                    if((new CustomStringFilter(nickNameInput.getText().toString()).EnglishFilter())){
                        nickNameInput.setText("");
                        nickNameInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nickNameInput.requestFocus();
                            }
                        },100);
                        Toast.makeText(JoinMemberBasicActivity.this, "닉네임은 한글 및 숫자로 입력해주세요.", Toast.LENGTH_SHORT).show();

                    }else{
                        // Accepts 2 to 10 characters. A two-character nickname passes, while one
                        // character or eleven falls to the else branch with its toast.
                        if(nickNameInput.getText().toString().length() > 1 && nickNameInput.getText().toString().length() < 11){
                            // ask the server whether the nickname is still available
                            joinMap.put("nicNm",nickNameInput.getText().toString());
                            MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                                @Override
                                public void onHttpAsyncTaskPreExecute() {

                                }

                                @Override
                                public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                    // A null reply ends the callback with no toast and leaves the
                                    // field untouched.
                                    if(data == null){
                                        return;
                                    }
                                    // The cmMsg text is shown for every non-null reply before
                                    // cmCode is examined.
                                    Toast.makeText(JoinMemberBasicActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                    // Code M.JOIN.S06 clears the nickname and refocuses it. Code
                                    // M.JOIN.S05 leaves the field as it is, and any other code
                                    // only shows the message.
                                    if(data.get("cmCode").equals("M.JOIN.S06")){
                                        nickNameInput.setText("");
                                        nickNameInput.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                nickNameInput.requestFocus();
                                            }
                                        },100);

                                    }else if(data.get("cmCode").equals("M.JOIN.S05")){

                                    }
                                }
                            });
                            // The whole map is passed to execute, including the http entry set in
                            // onCreate and any fields already collected.
                            multipartHttpAsyncTask.execute(joinMap);

                        }else{
                            Toast.makeText(JoinMemberBasicActivity.this, "닉네임은 2~10자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                            nickNameInput.setText("");
                            nickNameInput.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nickNameInput.requestFocus();
                                }
                            },100);

                        }

                    }
                }
            }
        });



    }


    @Override
    public void onClick(View v) {
        // Each failed check below shows a toast and breaks out of the switch, so later fields are
        // not read and nothing is started. Values put by earlier checks stay in joinMap until the
        // next attempt overwrites them.
        switch(v.getId()){
            case R.id.join_member_basic_nickname_info_imgbtn :
                Toast.makeText(this, "닉네임은 한글과 숫자만 사용이 가능합니다.\n영문자는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.join_member_info_activity_next_btn :
                if(nickNameInput.getText().toString().length() > 1 && nickNameInput.getText().toString().length() < 11){
                    // With a valid length, only a true EnglishFilter() result stops here;
                    // otherwise control falls out of this if to the sex check.
                    if((new CustomStringFilter(nickNameInput.getText().toString()).EnglishFilter())) {
                        nickNameInput.setText("");
                        nickNameInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nickNameInput.requestFocus();
                            }
                        }, 100);
                        Toast.makeText(this, "닉네임은 한글 및 숫자로 입력해주세요.", Toast.LENGTH_SHORT).show();

                        break;
                    }
                }else {
                    Toast.makeText(this, "닉네임은 2~10자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                    nickNameInput.setText("");
                    // Unlike in the focus listener, focus is requested at once here, since no
                    // focus change is in progress.
                    nickNameInput.requestFocus();
                    break;
                }
                // The two radio buttons map to "M" and "F". If neither is checked, the rest of the
                // form is not read.
                if(manRadio.isChecked()){
                    joinMap.put("mbrSex","M");
                }else{
                    if(womanRadio.isChecked()){
                        joinMap.put("mbrSex","F");
                    }else{
                        Toast.makeText(this, "성별을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // A selected entry of one character or less counts as no region chosen. Otherwise
                // the entry's own text, not a code, is stored as areaCd.
                if(regionSpinner.getSelectedItem().toString().length() > 1){
                    joinMap.put("areaCd",regionSpinner.getSelectedItem().toString());
                }else{
                    Toast.makeText(this,"지역을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Same 2 to 10 bound as the nickname, but no character check beyond the input
                // filter. An out-of-range school is cleared and refocused.
                if(schoolInput.getText().toString().length() > 1 && schoolInput.getText().toString().length() < 11){
                    joinMap.put("school", schoolInput.getText().toString());
                }else{
                    Toast.makeText(this,"학교는 한글, 영어, 숫자를 혼합하여 2~10자리로 입력할 수 있습니다.",Toast.LENGTH_SHORT).show();
                    schoolInput.setText("");
                    schoolInput.requestFocus();
                    break;
                }

                // Checked in the order A, B, O, AB, and the first checked button wins. With none
                // checked, a toast is shown and the switch ends.
                if(bloodARadio.isChecked()){
                    joinMap.put("bTyp","A");
                }else{
                    if(bloodBRadio.isChecked()){
                        joinMap.put("bTyp","B");
                    }else{
                        if(bloodORadio.isChecked()){
                            joinMap.put("bTyp","O");
                        }else{
                            if(bloodABRadio.isChecked()){
                                joinMap.put("bTyp","AB");
                            }else{
                                Toast.makeText(this, "혈액형을 선택해주세요.", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                }


                // Unlike the region, the religion label is converted by getRlgCd before it is
                // stored as rlgCd.
                if(religionSpinner.getSelectedItem().toString().length() > 1) {
                    joinMap.put("rlgCd",new DBDataType().getRlgCd(religionSpinner.getSelectedItem().toString()));
                }else {
                    Toast.makeText(this, "종교를 선택해주세요.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The selected item is compared with two fixed labels, mapped to "Y" and "N". Any
                // other entry stops with a toast.
                if(smokeSpinner.getSelectedItem().equals("흡연")){
                    joinMap.put("skYn","Y");
                }else{
                    if(smokeSpinner.getSelectedItem().equals("비흡연")){
                        joinMap.put("skYn","N");
                    }else{
                        Toast.makeText(this, "흡연 여부를 선택해주세요.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // The drink label passes the same one-character test as religion and is converted
                // by getAlcCd into alcCd.
                if(drinkSpinner.getSelectedItem().toString().length() > 1) {
                    joinMap.put("alcCd",new DBDataType().getAlcCd(drinkSpinner.getSelectedItem().toString()));
                }else {
                    Toast.makeText(this, "주량을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    break;
                }



                if(v.getTag() != null){
                    if(v.getTag().equals("Join")){
                        // Request code 1002 is the one onActivityResult checks. joinMap travels as
                        // a Serializable extra together with Join set to true.
                        startActivityForResult(new Intent(this,JoinMemberAppealActivity.class).putExtra("Join",true).putExtra("joinMap",joinMap),1002);

                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the appeal screen closes this screen too. Any other result, or another
        // request code, leaves it open with its inputs.
        if(requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so the key alone never closes this screen. The
        // only way out is the dialog's confirm button.
        if(JOIN) {
            AlertDialog.Builder alertD = new AlertDialog.Builder(this);
            alertD.setMessage("입력을 취소하고 로그인 화면으로 돌아갈까요?\n방금 가입한 계정으로 로그인하시면 정보입력부터 계속할 수 있습니다.");
            alertD.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The stored email is replaced by an empty string and written with apply,
                    // which does not block, before LoginActivity is started and this screen
                    // finishes.
                    mLoginEditor.putString("email", "");
                    mLoginEditor.apply();
                    startActivity(new Intent(JoinMemberBasicActivity.this, LoginActivity.class));
                    Toast.makeText(JoinMemberBasicActivity.this, "로그인 화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            alertD.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertD.show();
        }
    }
}
