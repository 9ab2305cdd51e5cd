/*
 * Collects a joining member's profile details (birth date, height, body shape, three personality
 * traits, major and job) into a shared string map and hands it to the photo step. onCreate wires
 * the views, tints the spinners, and takes the map either from the launching intent in join mode
 * or as a fresh map with a default sex. A three-column number-picker dialog fills the birth text,
 * and a multi-select listener keeps the trait choice to at most three. The next button checks
 * fields in order, writing each accepted value into the map and stopping at the first failure with
 * a toast. Once all checks pass, it starts the photo step for a result and finishes itself when
 * that step reports success.
 */
package com.seldatix.join;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrerix.widget.MultiSpinner;
import com.seldatix.datatype.DBDataType;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.util.InputFilterWithKorEngNum;
import com.seldatix.varymeeting.R;

import java.util.HashMap;

/**
 * Handles its own clicks: the birth text, next button and back button all route to onClick, which
 * dispatches by view id.
 */
public class JoinMemberAppealActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "JoinMemberAppeal";

    TextView birthInput;

    Spinner heightSpinner;
    Spinner bodyShapeSpinner;
    ArrayAdapter<String> personalityAdapter;
    MultiSpinner personalitySpinner;

    EditText majorInput;
    EditText jobInput;

    /**
     * Holds the signup fields as string pairs. In join mode it is the map passed in from the
     * previous step, and it is forwarded whole to the photo step, so keys written earlier ride
     * along. Its mbrSex entry picks the body-shape list and the body-type code lookup.
     */
    HashMap<String, String> joinMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_member_appeal);

        // 위의 상태바 부분까지 컬러 적용을 위해 안드로이드 버전 5.0 이상의 경우에만 작동
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        birthInput = (TextView)findViewById(R.id.join_member_appeal_birth_txt);
        birthInput.setOnClickListener(this);

        heightSpinner = (Spinner)findViewById(R.id.join_member_appeal_height_spinner);
        bodyShapeSpinner = (Spinner)findViewById(R.id.join_member_appeal_body_shape_spinner);
        personalitySpinner = (MultiSpinner)findViewById(R.id.join_member_appeal_personality_spinner);
        majorInput = (EditText)findViewById(R.id.join_member_appeal_major_input);
        jobInput = (EditText)findViewById(R.id.join_member_appeal_job_input);
        // Each text field gets its own filter instance, and the 2 to 10 length check in onClick
        // still applies on top of whatever the filter lets through.
        majorInput.setFilters(new InputFilter[] { new InputFilterWithKorEngNum() });
        jobInput.setFilters(new InputFilter[] { new InputFilterWithKorEngNum() });

        Button nextBtn = (Button)findViewById(R.id.join_member_appeal_activity_next_btn);

        ImageButton backBtn = (ImageButton)findViewById(R.id.join_member_appeal_back_btn);
        backBtn.setOnClickListener(this);


        // 스피너 배경
        Drawable d = heightSpinner.getBackground().getConstantState().newDrawable();
        d.setColorFilter(getResources().getColor(R.color.colorBasicBtn), PorterDuff.Mode.SRC_ATOP);
        heightSpinner.setBackground(d.getConstantState().newDrawable());
        bodyShapeSpinner.setBackground(d.getConstantState().newDrawable());
        // The last spinner takes the tinted drawable itself and the other two take further copies,
        // so all three show the same tint from separate drawable instances.
        personalitySpinner.setBackground(d);

        // Only in join mode does the next button get a listener and the Join tag; otherwise its
        // clicks are not handled here. The map taken from the intent must already hold mbrSex,
        // because later lines call equals on that entry.
        if (getIntent().getBooleanExtra("Join", false)) {
            nextBtn.setTag("Join");
            nextBtn.setOnClickListener(this);

            joinMap = (HashMap<String, String>)getIntent().getSerializableExtra("joinMap");
        } else {
            // Outside join mode a fresh map is used, with sex defaulting to M so the body-shape
            // branches below have a value to compare.
            joinMap = new HashMap<>();
            joinMap.put("mbrSex", "M");
        }

        ArrayAdapter<String> heightA = new ArrayAdapter<>(this, R.layout.spinner_text);
        heightA.addAll(getResources().getStringArray(R.array.height_arrays));
        heightSpinner.setAdapter(heightA);
        // Preselects position 30 of the height list.
        heightSpinner.setSelection(30);


        ArrayAdapter<String> bodyA = new ArrayAdapter<>(this, R.layout.spinner_text);
        // Body-shape labels depend on the stored sex: M picks the man list, and any other value
        // picks the woman list.
        if (joinMap.get("mbrSex").equals("M")) {

            bodyA.addAll(getResources().getStringArray(R.array.man_body_shape));
        }
        else {
            bodyA.addAll(getResources().getStringArray(R.array.woman_body_shape));
        }
        bodyShapeSpinner.setAdapter(bodyA);

        personalityAdapter = new ArrayAdapter<>(this, R.layout.spinner_text);
        personalityAdapter.addAll(getResources().getStringArray(R.array.personalitys));

        // Dropdown selections come back through onSelectedListener, which enforces the three-item
        // limit.
        personalitySpinner.setAdapter(personalityAdapter, false, onSelectedListener);

        // Starts with every trait unchecked. The array length matches the adapter count, so index
        // x lines up with the personality array and later maps to code x+1.
        boolean[] selectedItems = new boolean[personalityAdapter.getCount()];
        personalitySpinner.setSelected(selectedItems);
        personalitySpinner.setHint("3개를 선택하세요");
        personalitySpinner.setHintTextColor(getResources().getColorStateList(R.color.colorPwTxt));
        personalitySpinner.setTextColor(getResources().getColorStateList(R.color.colorPwTxt));


        // Replaces the body-shape adapter set above with a fresh one built from the same sex-based
        // choice, so the spinner ends up showing the same list.
        if (joinMap.get("mbrSex").equals("M")) {
            ArrayAdapter<String> bodyGenderA = new ArrayAdapter<>(this, R.layout.spinner_text);
            bodyGenderA.addAll(getResources().getStringArray(R.array.man_body_shape));
            bodyShapeSpinner.setAdapter(bodyGenderA);
        }
        else {
            ArrayAdapter<String> bodyGenderA = new ArrayAdapter<>(this, R.layout.spinner_text);
            bodyGenderA.addAll(getResources().getStringArray(R.array.woman_body_shape));
            bodyShapeSpinner.setAdapter(bodyGenderA);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.join_member_appeal_birth_txt:
                // The dialog is built anew on each tap of the birth text, so picker ranges and
                // listeners are set up fresh every time.
                final Dialog pickerDialog = new Dialog(JoinMemberAppealActivity.this);
                pickerDialog.setContentView(R.layout.birth_dialog);
                pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                GetUtilNumber gun = new GetUtilNumber();
                // Only the first element of the returned array is used. Lowering it by 19 gives
                // the latest selectable birth year, which becomes the year picker's maximum below.
                int[] dateInt = gun.getAdultDate();
                dateInt[0] = dateInt[0] - 19;

                // These defaults are preselected when no birth date has been chosen yet.
                int year = 1990;
                int month = 1;
                int day = 1;

                // A stored date has the form year. MM. DD; removing the separators leaves eight
                // digits. For example, 1992. 03. 07 becomes 19920307, which parses as year 1992,
                // month 3, day 7.
                if (birthInput.length() > 4) {
                    String d = birthInput.getText().toString().replace(". ", "");
                    year = Integer.parseInt(d.substring(0, 4));
                    month = Integer.parseInt(d.substring(4, 6));
                    day = Integer.parseInt(d.substring(6));
                }

                final NumberPicker yearPicker = (NumberPicker) pickerDialog.findViewById(R.id.birth_dialog_year_picker);
                final NumberPicker monthPicker = (NumberPicker) pickerDialog.findViewById(R.id.birth_dialog_month_picker);
                final NumberPicker dayPicker = (NumberPicker) pickerDialog.findViewById(R.id.birth_dialog_day_picker);
                Button cancelBtn = (Button) pickerDialog.findViewById(R.id.birth_dialog_cancel_btn);
                Button okBtn = (Button) pickerDialog.findViewById(R.id.birth_dialog_ok_btn);

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerDialog.dismiss();
                    }
                });

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Years below 1950 get a toast and leave the text unchanged; in either
                        // branch the dialog closes afterwards.
                        if (yearPicker.getValue() < 1950) {
                            Toast.makeText(JoinMemberAppealActivity.this, "1950년생 이후부터 가입이 가능합니다.", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Writes the date back in the year. MM. DD form that the parser above
                            // and the next-button check expect; for example, 1995, 4, 9 becomes
                            // 1995. 04. 09.
                            birthInput.setText(yearPicker.getValue()
                                    + String.format(". %02d", monthPicker.getValue())
                                    + String.format(". %02d", dayPicker.getValue()));
                        }

                        pickerDialog.dismiss();
                    }
                });

                // The year range runs from 1950 to the computed latest year without wrapping, and
                // setValue clamps a year outside that range to the nearest end.
                yearPicker.setMinValue(1950);
                yearPicker.setMaxValue(dateInt[0]);
                yearPicker.setWrapSelectorWheel(false);
                yearPicker.setValue(year);

                yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // A year change only matters in February: a year that isLeapYear accepts
                        // allows day 29, and any other year caps the day at 28. Other months keep
                        // their current maximum.
                        if (new GetUtilNumber().isLeapYear(newVal) && monthPicker.getValue() == 2) {
                            dayPicker.setMaxValue(29);
                        }
                        else if (!new GetUtilNumber().isLeapYear(newVal) && monthPicker.getValue() == 2) {
                            dayPicker.setMaxValue(28);
                        }
                    }
                });

                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                monthPicker.setWrapSelectorWheel(false);
                monthPicker.setValue(month);

                monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Sets the day maximum for the newly chosen month. February's limit
                        // depends on whether isLeapYear accepts the year currently shown.
                        switch (newVal) {
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                                dayPicker.setMaxValue(31);
                                break;
                            case 4:
                            case 6:
                            case 9:
                            case 11:
                                dayPicker.setMaxValue(30);
                                break;
                            case 2:
                                if (new GetUtilNumber().isLeapYear(yearPicker.getValue())) {
                                    dayPicker.setMaxValue(29);
                                }
                                else {
                                    dayPicker.setMaxValue(28);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                // The day maximum is set from the initial month before setValue, so a preselected
                // day such as 31 is kept only in a month that has it.
                dayPicker.setMinValue(1);
                dayPicker.setWrapSelectorWheel(false);

                switch (month) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        dayPicker.setMaxValue(31);
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        dayPicker.setMaxValue(30);
                        break;
                    case 2:
                        if (new GetUtilNumber().isLeapYear(year)) {
                            dayPicker.setMaxValue(29);
                        }
                        else {
                            dayPicker.setMaxValue(28);
                        }
                        break;
                    default:
                        break;
                }

                dayPicker.setValue(day);

                pickerDialog.show();
                break;

            case R.id.join_member_appeal_activity_next_btn:

                // Checks run in a fixed order: birth date, height, body shape, traits, major, then
                // job. Each accepted value is written into joinMap before the next check, so a
                // later failure leaves the earlier entries in the map.
                if (birthInput.getText().toString().length() > 4) {
                    // Stores the birth date as eight digits without separators; for example, 1992.
                    // 03. 07 is saved as 19920307.
                    joinMap.put("birDt", birthInput.getText().toString().replace(". ", ""));

                    // A spinner item of one character or less counts as not chosen.
                    if (heightSpinner.getSelectedItem().toString().length() > 1) {
                        joinMap.put("height", (String)heightSpinner.getSelectedItem());

                        if (bodyShapeSpinner.getSelectedItem().toString().length() > 1) {
                            // Body type is stored as a code looked up from the displayed label,
                            // using the table that matches the stored sex.
                            if (joinMap.get("mbrSex").equals("M")) {
                                joinMap.put("bodTypCd", new DBDataType().getManBodTypCd((String)bodyShapeSpinner.getSelectedItem()));
                            }
                            else {
                                joinMap.put("bodTypCd", new DBDataType().getWomanBodTypCd((String)bodyShapeSpinner.getSelectedItem()));
                            }

                            // Recounts the checked traits here and writes perCd1 to perCd3 from
                            // the first three checked indices as two-digit codes. For example,
                            // checked indices 0, 4 and 7 give 01, 05 and 08.
                            boolean[] tmpPer = personalitySpinner.getSelected();
                            int cnt = 0;
                            for (int x = 0; x < tmpPer.length; x++) {

                                if (tmpPer[x]) {
                                    switch (++cnt) {
                                        case 1: {
                                            joinMap.put("perCd1", String.format("%02d", x+1));
                                        } break;
                                        case 2: {
                                            joinMap.put("perCd2", String.format("%02d", x+1));
                                        } break;
                                        case 3: {
                                            joinMap.put("perCd3", String.format("%02d", x+1));
                                        } break;
                                    }

                                }
                            }

                            // Exactly three traits are required. With fewer, perCd entries from
                            // this pass or an earlier selection stay in the map, but the step does
                            // not advance.
                            if (cnt != 3) {
                                Toast.makeText(JoinMemberAppealActivity.this, "성격은 3개를 선택해주세요.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // Major must be 2 to 10 characters long; on failure the field is
                                // cleared and focused.
                                if (majorInput.getText().toString().length() > 1 && majorInput.getText().toString().length() < 11) {
                                    joinMap.put("major", majorInput.getText().toString());
                                }
                                else {
                                    Toast.makeText(JoinMemberAppealActivity.this, "전공은 한글, 영어, 숫자를 혼합하여 2~10자리로 입력할 수 있습니다.", Toast.LENGTH_SHORT).show();
                                    majorInput.setText("");
                                    majorInput.requestFocus();
                                    // This break leaves the outer switch, so the job check and the
                                    // move to the photo step are both skipped.
                                    break;
                                }

                                // Job follows the same 2 to 10 character rule as major and is
                                // checked only after major passes.
                                if (jobInput.getText().toString().length() > 1 && jobInput.getText().toString().length() < 11) {
                                    joinMap.put("job", jobInput.getText().toString());
                                }
                                else {
                                    Toast.makeText(JoinMemberAppealActivity.this, "직업은 한글, 영어, 숫자를 혼합하여 2~10자리로 입력할 수 있습니다.", Toast.LENGTH_SHORT).show();
                                    jobInput.setText("");
                                    jobInput.requestFocus();
                                    break;
                                }

                                // The tag check repeats the join-mode condition, since only join
                                // mode sets the tag.
                                if (v.getTag() != null && v.getTag().equals("Join")) {
                                    // Passes the whole map on and waits under request 1003, which
                                    // onActivityResult handles.
                                    startActivityForResult(new Intent(this, JoinMemberPhotoActivity.class)
                                            .putExtra("Join", true)
                                            .putExtra("joinMap", joinMap), 1003);
                                }
                            }
                        }
                        else {
                            Toast.makeText(JoinMemberAppealActivity.this, "체형을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(JoinMemberAppealActivity.this, "키를 선택해주세요.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(JoinMemberAppealActivity.this, "생년월일을 정확하게 입력해주세요.", Toast.LENGTH_SHORT).show();
                    // A missing or short birth date clears the text before the user tries again.
                    birthInput.setText("");
                }
                break;

            case R.id.join_member_appeal_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the photo step succeeds, this screen reports success to its own caller and closes,
        // so the join screens close one after another. Any other result leaves this screen open
        // for edits.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Receives the full checked-state array after each dropdown selection.
     */
    private MultiSpinner.MultiSpinnerListener onSelectedListener = new MultiSpinner.MultiSpinnerListener() {

        @Override
        public void onItemsSelected(boolean[] selected) {

            // The count keeps rising past items it clears, so it reports how many were checked
            // before trimming. For example, checked indices 1, 3, 5 and 8 give a count of 4, and
            // index 8 is unchecked.
            int cnt = 0;
            // 체크된 아이템이 3개가 넘어가면 세 번째 이후 아이템을 체크 해제
            for (int i = 0; i < selected.length; i++) {

                if (selected[i]) {
                    cnt++;
                    if (cnt > 3) {
                        selected[i] = false;
                    }
                }

            }

            // For more than three, shows a warning and pushes the trimmed array back so the
            // spinner shows only the first three checked items.
            if (cnt > 3) {
                Toast.makeText(JoinMemberAppealActivity.this, "성격은 3개를 선택해주세요.", Toast.LENGTH_SHORT).show();
                personalitySpinner.setSelected(selected);
            }
            else if (cnt == 3) {

                // For exactly three, records their positions as two-digit codes perCd1 to perCd3
                // in index order; for example, indices 2, 6 and 9 give 03, 07 and 10.
                cnt = 0;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i] && cnt == 0) {
                        joinMap.put("perCd1", String.format("%02d", i+1));
                        cnt++;
                    } else if (selected[i] && cnt == 1) {
                        joinMap.put("perCd2", String.format("%02d", i+1));
                        cnt++;

                    } else if (selected[i] && cnt == 2) {
                        joinMap.put("perCd3", String.format("%02d", i+1));
                        cnt++;

                    }
                }
            } else {
                // For fewer than three, shows a warning and reapplies the unchanged array; codes
                // already in the map are left as they are.
                Toast.makeText(JoinMemberAppealActivity.this, "성격은 3개를 선택해주세요.", Toast.LENGTH_SHORT).show();
                personalitySpinner.setSelected(selected);
            }
        }
    };

    /**
     * Formats a picked date in the same year. MM. DD form. The month arrives zero-based from the
     * date picker, hence the +1, so month 0 is written as 01.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            birthInput.setText(year + String.format(". %02d", (month+1)) + String.format(". %02d", dayOfMonth));
        }
    };
}
