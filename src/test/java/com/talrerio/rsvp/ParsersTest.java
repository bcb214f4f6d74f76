/*
 * Feeds hand-written server JSON through UserParser, EventParser, GuestParser and
 * GuestRelationParser, then checks the resulting models field by field. The checks include how
 * offset dates, date-only strings, nulls and missing keys are read. Parsed events, packages and
 * guests land in singleton caches keyed by id, so a second parse of the same id updates the cached
 * instance rather than creating a new one. Because the caches outlive each test, every fixture
 * uses its own id in the 880xxx range to keep objects apart. Nested references are resolved
 * through the caches: a guest's guest_relation_id finds the relation parsed before it.
 * UserManager's purchased state is true after an event with a package and false after the same
 * event without one.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrerio.rsvp.framewrok.caches.EventCache;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.Event;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.framewrok.models.Package;
import com.talrerio.rsvp.framewrok.models.User;
import com.talrerio.rsvp.framewrok.parsers.EventParser;
import com.talrerio.rsvp.framewrok.parsers.GuestParser;
import com.talrerio.rsvp.framewrok.parsers.GuestRelationParser;
import com.talrerio.rsvp.framewrok.parsers.UserParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The server's user, event and guest JSON read by the app's parsers into its models and caches. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /** JSON written with ' for ". */
    private static String json(String text) {
        // Lets fixtures be written inside Java strings without escaping: every ' becomes ", so no
        // fixture value may itself contain an apostrophe.
        return text.replace('\'', '"');
    }

    /**
     * Builds one event's JSON with two hosts whose ids are id + 1 and id + 2. The date and
     * rsvpService arguments are spliced in raw, so callers pass either a quoted value such as
     * '2025-06-01T19:30:00.000+03:00' or the bare word null.
     */
    private static String event(long id, String date, String rsvpService) {
        return "{'id':" + id + ",'date':" + date + ",'thumb_url':null,'guest_num':2,"
                + "'user_1':{'id':" + (id + 1) + ",'phone':'0541000001','name':'Noa','surname':'Levi','is_male':false,"
                + "'user_f_name':null,'user_f_surname':null,'user_m_name':null,'user_m_surname':null,'event_code_for_spouse':null},"
                + "'user_2':{'id':" + (id + 2) + ",'phone':'0529000001','name':'Dan','surname':'Levi','is_male':true,"
                + "'user_f_name':null,'user_f_surname':null,'user_m_name':null,'user_m_surname':null,'event_code_for_spouse':null},"
                + "'event_sp_categories':[],'event_gifts':[],'event_types':[{'id':2,'name':'Wedding'}],"
                + "'email':'noa@mail.example','rsvp_service':" + rsvpService + ",'kid_name':null,'event_type':2,"
                + "'event_type_free_text':null,'company_name':null,'locality_address':'Tel Aviv'}";
    }

    /**
     * Parses a user whose event carries a package, then re-parses that event with no date and no
     * package to show the cached instance is overwritten in place.
     */
    @Test
    public void userWithEventAndPackage() {
        // Holds the package's wave texts, schedule, flags and purchased counts; four_wave_types
        // and fifth_wave_types are strings that themselves contain JSON arrays.
        String pkg = "{'id':880003,'sms_wave_1_body':'Hello','sms_wave_2_body':'Again','sms_wave_6_body':'Last',"
                + "'sms_wave_4_body':'W4','sms_wave_5_body':'W5','sms_wave_4_1_body':'Table',"
                + "'first_sms_date':'2025-05-01T12:00:00.000+03:00','second_sms_date':'2025-05-08','sixth_sms_date':null,"
                + "'call_date':null,'fourth_sms_date':null,'fifth_sms_date':null,'fourth_one_sms_date':null,"
                + "'is_sms_wave_1_queued':true,'is_sms_wave_2_queued':false,'is_sms_wave_3_queued':false,"
                + "'is_sms_wave_4_queued':false,'is_sms_wave_5_queued':false,'is_sms_wave_6_queued':false,'is_sms_wave_4_1_queued':false,"
                + "'wave1_stopped':false,'wave2_stopped':true,'wave3_stopped':false,'wave4_stopped':false,'wave5_stopped':false,'wave6_stopped':false,"
                + "'four_wave_types':'[1,3]','fifth_wave_types':'[0]','purchased_calls_count':100,'purchased_sms_count':200,"
                + "'should_block_guests':true}";
        // The user's own fields and parents' names, plus the nested event with id 880010 and the
        // package above as its rsvp_service.
        String user = "{'id':880000,'phone':'0541000001','name':'Noa','surname':'Levi','is_male':false,"
                + "'user_f_name':'Avi','user_f_surname':'Levi','user_m_name':'Rina','user_m_surname':'Cohen',"
                + "'event_code_for_spouse':'AB12','event':" + event(880010, "'2025-06-01T19:30:00.000+03:00'", pkg) + "}";

        User parsed = new UserParser().parseToSingle(json(user));

        assertEquals("Noa", parsed.getName());
        assertEquals("Levi", parsed.getSurnname());
        assertFalse(parsed.getIsMale());
        assertEquals("Avi", parsed.getFatherName());
        assertEquals("Cohen", parsed.getMotherSurname());
        Event event = parsed.getEvent();
        // Parsing the nested event stores it in EventCache, and getEvent returns that very
        // instance.
        assertSame(event, EventCache.getInstance().getObjectById(880010L));
        assertEquals(1748795400000L, event.getDate().getTime());      // 19:30 at +03:00 = 16:30 UTC
        assertEquals(2, event.getGuestNumber());
        assertEquals("Noa", event.getUser1().getName());
        assertEquals("Dan", event.getUser2().getName());
        assertTrue(event.getUser2().getIsMale());
        assertEquals(Integer.valueOf(2), event.getEventType());
        assertEquals("noa@mail.example", event.getEmail());
        assertEquals("Tel Aviv", event.getAddress());
        assertNull(event.getKidName());
        assertEquals(1, event.getEventTypes().size());

        Package rsvp = event.getRsvpService();
        // The package is cached in EventCache as well, under its own id 880003, and the event
        // points at that cached instance.
        assertSame(rsvp, EventCache.getInstance().getObjectById(880003L));
        assertEquals("Hello", rsvp.getSmsWave1Body());
        // The model's third-wave body is filled from sms_wave_6_body, the only field in the
        // fixture holding "Last".
        assertEquals("Last", rsvp.getSmsWave3Body());
        assertEquals(1746090000000L, rsvp.getFirstSmsDate().getTime());  // 12:00 at +03:00
        assertEquals(1746662400000L, rsvp.getSecondSmsDate().getTime()); // date only: midnight GMT
        assertNull(rsvp.getThirdWaveDate());
        assertTrue(rsvp.isSmsWave1Quesued());
        assertTrue(rsvp.isWave2Stoped());
        // The string '[1,3]' is parsed into a list of integers, and '[0]' into a one-element list.
        assertEquals(Arrays.asList(1, 3), rsvp.getChoosedTypesFromWave4());
        assertEquals(Arrays.asList(0), rsvp.getChoosedTypesFromWave5());
        assertEquals(100, rsvp.getCallsCount());
        assertEquals(200, rsvp.getSmsCount());
        assertTrue(rsvp.isShouldBlockQuests());
        // Set by parsing an event that has a package; the re-parse below, without one, turns it
        // off again.
        assertTrue(UserManager.INSTANCE.isPurchased());

        // The same event again with no package and no date yet: parsed into the cached instance.
        Event again = new EventParser().parseToSingle(json(event(880010, "null", "null")));
        assertSame(event, again);
        // Nulls in the new JSON overwrite what the first parse stored rather than keeping the
        // earlier values.
        assertNull(again.getDate());
        assertNull(again.getRsvpService());
        assertFalse(UserManager.INSTANCE.isPurchased());
    }

    @Test
    public void guestsGoToTheGuestCacheWithTheirRelationAndSeat() {
        // Parsed first so that the guests' guest_relation_id 880101 can be resolved to this same
        // instance through its cache.
        GuestRelation family = new GuestRelationParser().parseToList(json(
                "[{'id':880101,'name':'Family','color':'#FF0000','single_price':300,'couple_price':500}]")).get(0);
        // Ruth has every optional field filled, while Moshe has them null or empty, so both
        // branches of each field's reading are covered.
        String guests = "[{'id':880201,'event_id':880010,'name':'Ruth','invited_count':3,'approved_count':2,'phone':'0541000002',"
                + "'side':4,'free_side':'Work','guest_relation_id':880101,'guest_relation_free_text':null,'rsvp_status':1,"
                + "'is_smsable':true,'is_callable':false,'caller_remark':'call later','created_at':'2025-01-02T10:00:00.000+03:00',"
                + "'updated_at':'2025-01-03','phone_rounds':2,"
                + "'event_guest_tables':[{'id':9,'event_id':880010,'event_guest_id':880201,'table_name_id':77}],"
                + "'table_number':5,'guest_comment':'vegan','is_call_scheduled':true},"
                + "{'id':880202,'event_id':880010,'name':'Moshe','invited_count':1,'approved_count':0,'phone':null,"
                + "'side':0,'free_side':null,'guest_relation_id':null,'guest_relation_free_text':null,'rsvp_status':0,"
                + "'is_smsable':true,'is_callable':true,'caller_remark':null,'created_at':null,'updated_at':null,"
                + "'phone_rounds':0,'event_guest_tables':[],'table_number':null,'guest_comment':null,'is_call_scheduled':false}]";

        List<Guest> parsed = new GuestParser().parseToList(json(guests));

        assertEquals(2, parsed.size());
        Guest ruth = parsed.get(0);
        // Each parsed guest is put into GuestCache under its id, and the returned list holds those
        // same instances.
        assertSame(ruth, GuestCache.getInstance().getObjectById(880201L));
        assertEquals("Ruth", ruth.getName());
        assertEquals(3, ruth.getInvitedCount());
        assertEquals(2, ruth.getApprovedCount());
        assertEquals(4, ruth.getSide());
        assertEquals("Work", ruth.getCustomSideNote());
        assertSame(family, ruth.getGuestRelation());
        assertEquals(1, ruth.getRsvpStatus());
        assertTrue(ruth.isSmsable());
        assertFalse(ruth.isCallable());
        assertEquals("call later", ruth.getCallerRemark());
        // The created_at value, 10:00 at +03:00, is 07:00 UTC that day, or 1735801200000 ms. The
        // date-only updated_at is read as midnight GMT, 1735862400000 ms.
        assertEquals(1735801200000L, ruth.getCreatedAt().getTime());
        assertEquals(1735862400000L, ruth.getUpdatedAt().getTime());
        assertEquals(2, ruth.getPhoneRound());
        // Table ids come from each event_guest_tables entry's table_name_id (77), not from the
        // entry's own id (9).
        assertArrayEquals(new Integer[]{77}, ruth.getTableId());
        assertEquals(Integer.valueOf(5), ruth.getTableNumber());
        assertEquals("vegan", ruth.getGuestComment());
        assertTrue(ruth.isCallScheduled());

        Guest moshe = parsed.get(1);
        assertSame(moshe, GuestCache.getInstance().getObjectById(880202L));
        // A null phone becomes the Guest.NO_NUMBER marker instead of null.
        assertEquals(Guest.NO_NUMBER, moshe.getPhone());
        assertNull(moshe.getGuestRelation());
        // An empty event_guest_tables list gives an empty array rather than null.
        assertArrayEquals(new Integer[0], moshe.getTableId());
        assertNull(moshe.getTableNumber());
        assertNull(moshe.getCreatedAt());
    }

    @Test
    public void dateRulesAndIncompleteObjects() {
        // "Z" offsets and missing millis are not read (null); a missing "date" key reads as the epoch.
        Event zulu = new EventParser().parseToSingle(json(event(880300, "'2025-06-01T16:30:00.000Z'", "null")));
        assertNull(zulu.getDate());
        Event noMillis = new EventParser().parseToSingle(json(event(880310, "'2025-06-01T19:30:00+03:00'", "null")));
        assertNull(noMillis.getDate());
        // The key is removed from the text, not set to null: null gives a null date, while absence
        // gives the epoch.
        Event noDate = new EventParser().parseToSingle(json(event(880320, "null", "null").replace("'date':null,", "")));
        assertEquals(new Date(0), noDate.getDate());

        // A guest's "Z" date is null too; a guest without the required flags is still cached.
        Guest guest = new GuestParser().parseToSingle(json("{'id':880330,'name':'Z','invited_count':1,'approved_count':0,"
                + "'phone':'0541000003','side':0,'guest_relation_id':0,'rsvp_status':0,'is_smsable':true,'is_callable':true,"
                + "'created_at':'2025-01-02T10:00:00.000Z'}"));
        assertNull(guest.getCreatedAt());
        // Lacks is_smsable, is_callable and every other optional key, yet is still parsed and
        // cached.
        Guest noFlags = new GuestParser().parseToSingle(json("{'id':880340,'name':'NoFlags','invited_count':1,'approved_count':0,"
                + "'phone':'0541000004','side':0,'rsvp_status':0}"));
        assertEquals("NoFlags", noFlags.getName());
        assertSame(noFlags, GuestCache.getInstance().getObjectById(880340L));

        // Without an id there is nothing to cache it under: no guest, no user.
        assertNull(new GuestParser().parseToSingle(json("{'name':'NoId','invited_count':1}")));
        assertNull(new UserParser().parseToSingle(json("{'name':'NoId'}")));
        // A null event does not stop the user from being parsed, as long as the id is present.
        assertNotNull(new UserParser().parseToSingle(json("{'id':880350,'name':'NoEvent','event':null}")));
    }

    @Test
    public void providerSumsSplitClosedFromNotClosed() {
        // Adds two provider entries: status 1 counts toward the closed sum (5000) and status 0
        // toward the not-closed sum (3000).
        Event event = new EventParser().parseToSingle(json(event(880360, "null", "null").replace("'event_sp_categories':[]",
                "'event_sp_categories':[{'id':880361,'status':1,'price':5000,'is_part_of_place':false},"
                        + "{'id':880362,'status':0,'price':3000,'is_part_of_place':false}]")));
        assertEquals(3000, event.getNotClosedMoneySum());
        // The closed sum is compared as a floating-point value with zero tolerance.
        assertEquals(5000, event.getClosedMoneySum(), 0);
    }
}
