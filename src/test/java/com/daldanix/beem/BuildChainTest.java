/*
 * Builds a User from a raw map under Robolectric and checks its conversions. The numeric user_id
 * comes back as the string "7", and an http pic_url comes back as https. The app's string
 * resources also resolve to "Beem".
 */
package com.daldanix.beem;

import static org.junit.Assert.assertEquals;

import com.daldanix.beem.model.darkside.User;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildChainTest {
    @Test
    public void userFromMapUnderRobolectric() {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", 7);
        map.put("firstname", "ada");
        map.put("lastname", "lovelace");
        map.put("pic_url", "http://x/a.png");
        User user = new User(map);
        assertEquals("7", user.getUser_id());
        assertEquals("https://x/a.png", user.getPic_url());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), "Beem");
    }
}
