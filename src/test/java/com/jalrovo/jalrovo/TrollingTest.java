package com.jalrovo.jalrovo;

import static com.jalrovo.jalrovo.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrollingTest extends AppTestBase {

    @Before
    public void database() {
        // The database as the app's first start leaves it, without its start-up checks
        prefs().setStr("infonotify", "4000001");
        new com.jalrovo.jalrovo.Database.DBQuery(RuntimeEnvironment.getApplication()).open("1.0");
    }

    /** Opens Trolling the way MainActivity does, for the lure of that name. */
    static ActivityController<Trolling> open(String lure) {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), Trolling.class).putExtra("lure selected", lure);
        ActivityController<Trolling> ctl = Robolectric.buildActivity(Trolling.class, pick).setup();
        waitFor(() -> true);
        return ctl;
    }

    static NumberPicker wheel(Trolling t, int id) {
        return t.findViewById(id);
    }

    /** Turns a wheel as a user does: the value, then the wheel's change listener. */
    static void turn(Trolling t, int id, int value) {
        NumberPicker p = wheel(t, id);
        int old = p.getValue();
        p.setValue(value);
        NumberPicker.OnValueChangeListener l = ReflectionHelpers.getField(p, "mOnValueChangeListener");
        l.onValueChange(p, old, value);
    }

    static void pickLine(Trolling t, int position) {
        t.findViewById(R.id.button).performClick();
        assertTrue(t.popupWindowPTD.isShowing());
        ListView lines = (ListView) t.popupWindowPTD.getContentView();
        lines.performItemClick(lines.getAdapter().getView(position, null, lines), position, position);
    }

    @Test
    public void openShowsLureImageLineTypeAndWheelsFromDepthData() {
        Trolling t = open("Shad Rap SR7").get();
        assertEquals("Shad Rap SR7", ((TextView) t.findViewById(R.id.textView)).getText().toString());
        ImageView image = t.findViewById(R.id.imageView);
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200);
        assertEquals("10lb Mono", ((Button) t.findViewById(R.id.button)).getText().toString());
        // Mono runs 6 ft out at depth 1 to 62 ft out at depth 15
        assertEquals(1, wheel(t, R.id.numberPicker0).getMinValue());
        assertEquals(15, wheel(t, R.id.numberPicker0).getMaxValue());
        assertEquals(6, wheel(t, R.id.numberPicker2).getMinValue());
        assertEquals(62, wheel(t, R.id.numberPicker2).getMaxValue());
        assertEquals("N/A", wheel(t, R.id.numberPicker1).getDisplayedValues()[0]);
        // no stored choice: the middle depth and its feet out
        assertEquals(7, wheel(t, R.id.numberPicker0).getValue());
        assertEquals(30, wheel(t, R.id.numberPicker2).getValue());

        // a cached image is shown at once
        Trolling again = open("Shad Rap SR7").get();
        assertEquals(200, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void feetDownAndFeetBackFollowEachOther() {
        Trolling t = open("Shad Rap SR7").get();
        turn(t, R.id.numberPicker0, 5);
        assertEquals(22, wheel(t, R.id.numberPicker2).getValue());
        turn(t, R.id.numberPicker2, 33);
        assertEquals(7, wheel(t, R.id.numberPicker0).getValue());
        turn(t, R.id.numberPicker2, 6);
        assertEquals(1, wheel(t, R.id.numberPicker0).getValue());
    }

    @Test
    public void speedWheelRebuildsRanges() {
        sql("insert into PTDdata values ('Bandit','Walleye Deep','PT002001',3,'PT002001','52261210001',1,?,'0','1',null)",
                "Mono 2.0mph:Braid 2.0mph:Mono 3.0mph:Braid 3.0mph,9:7:13:10;13:10:18:14;17:13:23:18");
        Trolling t = open("Walleye Deep").get();
        assertEquals(List.of("2.0", "3.0"), Arrays.asList(wheel(t, R.id.numberPicker1).getDisplayedValues()));
        assertEquals(List.of("10lb Mono", "10lb Braid"), ReflectionHelpers.getField(t, "lineTypes"));
        assertEquals(17, wheel(t, R.id.numberPicker2).getMaxValue());
        turn(t, R.id.numberPicker2, 15);
        turn(t, R.id.numberPicker1, 2);
        assertEquals(13, wheel(t, R.id.numberPicker2).getMinValue());
        assertEquals(23, wheel(t, R.id.numberPicker2).getMaxValue());
        assertEquals(1, wheel(t, R.id.numberPicker0).getValue());
    }

    @Test
    public void lineTypePickChangesLineAndMarksSnapWeightAndLeadCore() {
        Trolling t = open("Shad Rap SR7").get();
        pickLine(t, 2);
        assertEquals("10lb Mono/50ft Snap Weight", ((Button) t.findViewById(R.id.button)).getText().toString());
        assertEquals(2, t.lineselected);
        List<String> back = Arrays.asList(wheel(t, R.id.numberPicker2).getDisplayedValues());
        assertEquals("(SW) 50", back.get(0));
        assertEquals(1, back.stream().filter(v -> v.startsWith("(")).count());

        pickLine(t, 3);
        back = Arrays.asList(wheel(t, R.id.numberPicker2).getDisplayedValues());
        assertTrue(back.containsAll(List.of("(1c) 30", "(2c) 60", "(3c) 90")));
        assertEquals(13, wheel(t, R.id.numberPicker2).getMinValue());
    }

    @Test
    public void darkModeIsStoredAndScreenComesBackDark() {
        Trolling t = open("Shad Rap SR7").get();
        ((Switch) t.findViewById(R.id.darkmode)).setChecked(true);
        assertEquals("1", prefs().getStr("DarkMode", ""));
        assertTrue(t.isFinishing());
        Intent restart = shadowOf(t).getNextStartedActivity();
        Trolling dark = Robolectric.buildActivity(Trolling.class, restart).setup().get();
        assertTrue(((Switch) dark.findViewById(R.id.darkmode)).isChecked());
        assertEquals(R.style.AppThemeDark, (int) shadowOf(dark).callGetThemeResId());
    }

    @Test
    public void leavingStoresChoiceAndNextVisitRestoresIt() {
        ActivityController<Trolling> ctl = open("Shad Rap SR7");
        pickLine(ctl.get(), 1);
        turn(ctl.get(), R.id.numberPicker0, 4);
        ctl.pause().stop().destroy();
        assertEquals("4:13:0:1", sql("select Picker from PTDdata where LureID = 'PT050300'"));

        Trolling t = open("Shad Rap SR7").get();
        assertEquals("10lb Braid", ((Button) t.findViewById(R.id.button)).getText().toString());
        assertEquals(4, wheel(t, R.id.numberPicker0).getValue());
        assertEquals(13, wheel(t, R.id.numberPicker2).getValue());
    }

    @Test
    public void expandnamesSplitsRowsPerLineAndSkipsEmptyCells() {
        sql("insert into PTDdata values ('All Lines','A','PT000905',1,'Line A','x',8,null,'0','0',null)");
        sql("insert into PTDdata values ('All Lines','B','PT000906',1,'Line B','x',8,null,'0','0',null)");
        sql("insert into PTDdata values ('Test','Sample','PT009999',1,'PT009999','x',1,'A:B,10:12;20:;35:30','0','1',null)");
        Trolling t = open("Sample").get();
        assertEquals(List.of("10,20,35", "12,30"), ReflectionHelpers.getField(t, "kftout"));
        assertEquals(List.of("1,2,3", "1,3"), ReflectionHelpers.getField(t, "kftdeep"));
        assertEquals(List.of("Line A", "Line B"), ReflectionHelpers.getField(t, "lineTypes"));
        // line B skips depth 2: its wheel lists depths 1 and 3 only, the deepest 30 ft out
        pickLine(t, 1);
        turn(t, R.id.numberPicker0, wheel(t, R.id.numberPicker0).getMaxValue());
        assertEquals(List.of("1", "3"), Arrays.asList(wheel(t, R.id.numberPicker0).getDisplayedValues()));
        assertEquals(2, wheel(t, R.id.numberPicker0).getMaxValue());
        assertEquals(30, wheel(t, R.id.numberPicker2).getValue());
        // no image on the server for it: the bundled splash stays
        assertEquals(384, ((BitmapDrawable) ((ImageView) t.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());

        // two speeds of line A merge into one line type without shifting line B
        sql("insert into PTDdata values ('Test','Merged','PT009998',1,'PT009998','x',1,'A 2.0mph:A 3.0mph:B,10:11:12;20:21:','0','1',null)");
        t = open("Merged").get();
        assertEquals(List.of("Line A", "Line B"), ReflectionHelpers.getField(t, "lineTypes"));
        assertEquals(List.of("10,20:11,21", "12"), ReflectionHelpers.getField(t, "kftout"));
        assertEquals(List.of("2.0:3.0", "&"), ReflectionHelpers.getField(t, "kMPH"));
    }

    @Test
    public void depthsStartingDeeperOrWithOneBreakpointKeepFeetBackInStep() {
        sql("insert into PTDdata values ('All Lines','A','PT000905',1,'Line A','x',8,null,'0','0',null)");
        sql("insert into PTDdata values ('Test','Deep','PT009997',1,'PT009997','x',1,'A,;;10;20;35','0','1',null)");
        sql("insert into PTDdata values ('Test','One','PT009996',1,'PT009996','x',1,'A,;;10','0','1',null)");
        Trolling t = open("Deep").get();
        assertEquals(3, wheel(t, R.id.numberPicker0).getValue());
        assertEquals(10, wheel(t, R.id.numberPicker2).getValue());
        turn(t, R.id.numberPicker0, 5);
        assertEquals(35, wheel(t, R.id.numberPicker2).getValue());

        t = open("One").get();
        assertEquals(3, wheel(t, R.id.numberPicker0).getValue());
        assertEquals(10, wheel(t, R.id.numberPicker2).getMaxValue());
        assertEquals(10, wheel(t, R.id.numberPicker2).getValue());
    }
}
