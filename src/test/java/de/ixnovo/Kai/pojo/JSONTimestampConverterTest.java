package de.ixnovo.Kai.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.spring.PojoHelper;

import java.sql.Timestamp;

import org.junit.Test;

public class JSONTimestampConverterTest {

	/**
	 * A pojo kept as JSON (as the client keeps its state) gets its time stamps back to the
	 * millisecond; the JSON holds them as readable ISO text.
	 */
	@Test
	public void timestampSurvivesJsonRoundTrip() throws Exception {
		User user = new User();
		user.setUserid("hugo");
		user.setPwddate(Timestamp.valueOf("2024-01-31 13:45:06.789"));
		String json = PojoHelper.pojo2json(user);
		assertTrue(json, json.contains("\"pwddate\" : \"20"));
		User back = (User) PojoHelper.json2pojo(User.class, json);
		assertEquals(user.getPwddate(), back.getPwddate());
		assertEquals(null, back.getLastlogindate());
	}
}
