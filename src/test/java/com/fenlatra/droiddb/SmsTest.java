/*
 * Tests that an SMS reaching the receivers from the manifest starts the form armed by
 * A_SMS_RECEIVE and puts the message text into that form's variable. pdu builds a raw SMS-DELIVER
 * PDU, and receive broadcasts it as SMS_RECEIVED and returns whatever activity the broadcast
 * started.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/** A 3GPP SMS-DELIVER PDU from +15551234567 with the text in the GSM 7-bit alphabet (ASCII letters, digits, '.'). */
	static byte[] pdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The fixed header ends with the user-data length, which in the 7-bit alphabet counts
		// characters, not bytes.
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x00,
				0x42, 0x10, 0x72, 0x21, 0x43, 0x00, 0x00, (byte) text.length() });
		int bits = 0, count = 0;
		for (char ch : text.toCharArray()) {
			// Packs each 7-bit character above the bits still pending and writes whole bytes low
			// end first; write keeps only the low 8 bits. For "Hi", 0x48 waits alone (7 bits);
			// then 0x69 << 7 gives 0x34C8, so 0xC8 is written and 0x34 remains with 6 bits.
			bits |= ch << count;
			count += 7;
			while (count >= 8) {
				pdu.write(bits);
				bits >>>= 8;
				count -= 8;
			}
		}
		// Flushes the last partial byte, so "Hi" ends as C8 34.
		if (count > 0)
			pdu.write(bits);
		return pdu.toByteArray();
	}

	/** Delivers an incoming SMS (in one or more parts) to the receivers registered in the manifest; returns the activity started, or null. */
	static Intent receive(String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(parts[i]);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		App.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void incomingSmsWithPrefixSetsTheVariableAndStartsTheForm() throws Exception {
		FormWriter form = new FormWriter("");
		form.edit(4, 4, 200, 20, null).bindVar(2, DT_STRING);
		form.button(4, 40, 60, 24, "Arm", act(A_SMS_RECEIVE).command("\\Inbox\\Inbox.ddb").var(2, DT_STRING));
		Activity main = App.open(form, "Inbox").get();
		DeviceTest.click(main, "Arm");
		main.finish();

		// Text without the .ddb. prefix starts nothing. With the prefix, the text after it lands
		// in variable 2 and so in the bound edit.
		assertNull(receive("Hello there"));
		Intent start = receive(".ddb.Order 42");
		assertEquals(DroidDBMain.class.getName(), start.getComponent().getClassName());
		// Activities started from a non-activity context need FLAG_ACTIVITY_NEW_TASK.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity shown = Robolectric.buildActivity(DroidDBMain.class, start).setup().get();
		assertEquals("Order 42", App.views(shown, EditText.class).get(0).getText().toString());
		// A long message delivered in two parts sets the whole text.
		start = receive(".ddb.Order ", "43");
		shown = Robolectric.buildActivity(DroidDBMain.class, start).setup().get();
		assertEquals("Order 43", App.views(shown, EditText.class).get(0).getText().toString());
	}

	@Test
	public void incomingSmsIsIgnoredUntilAFormIsArmed() throws Exception {
		FormWriter form = new FormWriter("");
		form.edit(4, 4, 200, 20, null).bindVar(2, DT_STRING);
		App.open(form, "Inbox");
		// Without pressing Arm, the same prefixed text starts nothing.
		assertNull(receive(".ddb.Order 42"));
	}
}
