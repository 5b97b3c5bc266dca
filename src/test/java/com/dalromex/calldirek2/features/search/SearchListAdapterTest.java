/*
 * Draws every row of SearchListAdapter for a given search type and checks which user field leads
 * each row. The rows helper feeds each row's view back in as the recycled view for the next row. A
 * row with less data must therefore clear whatever the previous row showed.
 */
package com.dalromex.calldirek2.features.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.calldirek2.R;

@RunWith(RobolectricTestRunner.class)
public class SearchListAdapterTest {

	private static FoundUser user(String json) throws Exception {
		return new FoundUser(new JSONObject(json));
	}

	/**
	 * @return each row's first and second line, each row drawn in the view of the one before
	 */
	private static String rows(int type, FoundUser... users) {
		SearchListAdapter adapter = new SearchListAdapter(RuntimeEnvironment.getApplication(), type);
		adapter.setEntries(new ArrayList<FoundUser>(Arrays.asList(users)));
		StringBuilder rows = new StringBuilder();
		// Passing the previous row as convertView makes the adapter reuse it, as a list does while
		// scrolling.
		View row = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			row = adapter.getView(i, row, null);
			ImageView avatar = (ImageView) row.findViewById(R.id.search_row_avatar);
			assertEquals(R.drawable.ic_list_contact, shadowOf(avatar.getDrawable()).getCreatedFromResId());
			rows.append(((TextView) row.findViewById(R.id.search_first_row)).getText()).append(" / ")
					.append(((TextView) row.findViewById(R.id.search_second_row)).getText()).append("; ");
		}
		return rows.toString();
	}

	@Test
	public void rowsLeadWithTheFieldSearchedFor() throws Exception {
		FoundUser ann = user("{l:101,pn:'48600100200',em:'ann@mail.example',fn:'Ann',ln:'Lee',un:'annlee'}");
		FoundUser nameless = user("{l:102,pn:'48600300400',em:'bo@mail.example',un:'bo'}");
		FoundUser bare = user("{l:103,c:'PL'}");

		// When a user has no first or last name, as with bo, the phone number fills the second
		// line.
		assertEquals("annlee / Ann Lee; bo / 48600300400; ", rows(SearchListAdapter.TYPE_VIPPIE_ID, ann, nameless));
		assertEquals("48600100200 / Ann Lee; 48600300400 / 48600300400; ", rows(SearchListAdapter.TYPE_PHONE_NO, ann, nameless));
		// In mail search the full name leads; the bare user with only l and c gets an empty first
		// line over Ann's recycled view, and its country PL below it.
		assertEquals("Ann Lee / ann@mail.example;  / PL; ", rows(SearchListAdapter.TYPE_MAIL, ann, bare));
	}

}
