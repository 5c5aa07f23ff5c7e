package jp.co.welrofen.android.soicha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import twitter4j.User;
import twitter4j.json.DataObjectFactory;

public class UserInfoTest {

	private static User user(long id, String screenName) throws Exception {
		return DataObjectFactory.createUser("{\"id\":" + id + ",\"screen_name\":\"" + screenName
				+ "\",\"name\":\"n\",\"created_at\":\"Mon Jan 07 10:00:00 +0000 2013\"}");
	}

	@Test
	public void addIsTrueOnlyForANewId() throws Exception {
		UserInfo info = UserInfo.getInstance();
		assertNull(info.get(987654321L));
		assertTrue(info.add(user(987654321L, "first")));
		assertFalse(info.add(user(987654321L, "renamed")));
		assertEquals("renamed", info.get(987654321L).screen_name);
		assertTrue(info.add(user(987654322L, "other")));
	}
}
