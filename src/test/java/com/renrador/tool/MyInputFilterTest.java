package com.renrador.tool;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.renrador.MyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 5: MyData's input filters keep InValidCharArray out of a text field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyInputFilterTest {
	@Test
	public void invalidCharactersNeverReachTheField() {
		MyData my = (MyData) RuntimeEnvironment.getApplication();
		EditText et = new EditText(my);
		et.setFilters(my.validInputFilters);
		et.setText("a&b'c>d<e\"f=g:h");
		assertEquals("abcdefgh", et.getText().toString());
		et.getText().insert(4, "=x:");
		et.append("ok");
		assertEquals("abcdxefghok", et.getText().toString());
	}
}
