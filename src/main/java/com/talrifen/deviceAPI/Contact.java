/*
 * Serves the contact plug-in's calls: execute hands each method to its helper, and find reads one
 * raw contact from the contacts provider back into JSON. readContact first confirms the raw
 * contact exists, then walks its data rows in row-id order and maps each MIME type onto the keys
 * and type codes that ContactNew takes. data() does the column reads, code() the type lookups and
 * add() builds the lists. The result or an error goes back to the engine as a device event on this
 * plug-in's object id.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.talrifen.TalrifenUtils;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact plug-in. Methods, each with its data in "params": "insert" (the contact as
 * ContactNew reads it), "update" (the same keys plus "uniqueid", as ContactUpdata reads them) and
 * "find" ({"filter": "uniqueid", "value": raw contact id}). The contact found is sent back in the
 * keys and type codes that "insert" takes.
 */
public class Contact extends TalrifenPlugin
{
	private static final String LOG_TAG = "Contact";

	// the last section and value written by ContactNew
	public static String m_strTempFilter = "";
	public static String m_strTempName = "";

	// the type codes that ContactNew maps to each kind's TYPE, indexed by that TYPE
	private static final String[] PHONE_CODES = { "0", "4", "6", "10", "3", "2", "9", "7", "1" };
	private static final String[] EMAIL_CODES = { "0", "4", "10", "7", "6" };
	private static final String[] POSTAL_CODES = { "0", "4", "10", "7" };
	private static final String[] ORG_CODES = { "0", "10", "7" };

	public Contact(String objectId)
	{
		super(objectId);
	}

	@Override
	public void init(JSONObject initData)
	{
	}

	@Override
	public void execute(String method, JSONObject json)
	{
		try
		{
			// A call without params throws here and is only printed, so nothing is sent back; an
			// unknown method is likewise ignored.
			JSONObject p = json.getJSONObject("params");
			if (method.equals("insert"))
			{
				new ContactNew(getManager().getActivity(), this).setNewContact(p);
			}
			else if (method.equals("update"))
			{
				new ContactUpdata(getManager().getActivity(), this).setContactUpdata(p);
			}
			else if (method.equals("find"))
			{
				getFine(p.getString("filter"), p.getString("value"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void release(JSONObject releaseData)
	{
	}

	public boolean isValidParam(String value)
	{
		return value != null && value.length() > 0;
	}

	/**
	 * Reads the contact that the filter and value name and sends it as "_onsuccess"
	 * ({"eventid": "onsuccess", "reason": "0", "contacts": [contact]}), or "_onerror" when none is
	 * found. Returns the contact's JSON text, or null.
	 */
	public String getFine(String filter, String value)
	{
		JSONObject contact = null;
		JSONObject resData = new JSONObject();
		try
		{
			// Any other filter leaves contact null and so reports onerror.
			if ("uniqueid".equals(filter))
			{
				contact = readContact(value);
			}
			if (contact == null)
			{
				resData.put("eventid", "onerror");
				resData.put("errorcode", "-1");
				resData.put("errormsg", "contact is NOT found");
				// The error event is sent and null is returned, so no success event follows.
				getApplication().sendDeviceEvent(getObjectId(), "_onerror", resData.toString());
				return null;
			}
			resData.put("eventid", "onsuccess");
			resData.put("reason", "0");
			resData.put("contacts", new JSONArray().put(contact));
		}
		catch (Exception e)
		{
			// Provider or JSON failures are only logged: null is returned and neither event is
			// sent.
			Log.e(LOG_TAG, "getFine " + e);
			return null;
		}
		getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", resData.toString());
		return contact.toString();
	}

	private JSONObject readContact(String rawContactId) throws Exception
	{
		Context ctx = getManager().getActivity();
		String[] args = { rawContactId };
		Cursor raw = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = ?", args, null);
		// The existence check comes first, so a missing id gives null and onerror rather than a
		// contact holding only its uniqueid.
		boolean found = raw.moveToFirst();
		raw.close();
		if (!found)
		{
			return null;
		}

		JSONObject contact = new JSONObject();
		contact.put("uniqueid", rawContactId);
		// Ordering by data row id keeps repeated kinds, such as several phone numbers, in the
		// order they were stored.
		Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " = ?", args, ContactsContract.Data._ID);
		while (c.moveToNext())
		{
			String mimetype = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
			JSONObject item = new JSONObject();
			if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				// Phone rows take the number from data1, TYPE from data2 and LABEL from data3;
				// code() turns TYPE into the type code.
				add(contact, "phonenumbers", item.put("value", data(c, 1)).put("type", code(PHONE_CODES, data(c, 2))).put("label", data(c, 3)));
			}
			else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				add(contact, "emails", item.put("value", data(c, 1)).put("type", code(EMAIL_CODES, data(c, 2))).put("label", data(c, 3)));
			}
			else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				// Only the homepage TYPE 1 maps to code 12; every other website type gets an empty
				// type, and the label is always empty.
				add(contact, "urls", item.put("value", data(c, 1)).put("type", "1".equals(data(c, 2)) ? "12" : "").put("label", ""));
			}
			else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				// PROTOCOL is the protocol code less one (custom -1 is code "0")
				String protocol = data(c, 5);
				// Only IM TYPE 3 maps to code 7; every other type becomes 0.
				item.put("value", data(c, 1)).put("type", "3".equals(data(c, 2)) ? "7" : "0").put("label", "");
				// Example: PROTOCOL 0 gives ptype 1. An empty protocol keeps ptype empty instead
				// of failing the parse.
				add(contact, "ims", item.put("ptype", protocol.isEmpty() ? "" : String.valueOf(Integer.parseInt(protocol) + 1)).put("plabel", data(c, 6)));
			}
			else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				// The street comes from data4 and city through country from data7 to data10; the
				// formatted address in data1 is not read.
				item.put("street", data(c, 4)).put("city", data(c, 7)).put("region", data(c, 8)).put("postcode", data(c, 9)).put("country", data(c, 10));
				add(contact, "addresses", item.put("type", code(POSTAL_CODES, data(c, 2))).put("label", data(c, 3)));
			}
			else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				item.put("company", data(c, 1)).put("title", data(c, 4)).put("department", data(c, 5));
				add(contact, "organizations", item.put("type", code(ORG_CODES, data(c, 2))).put("label", data(c, 3)));
			}
			else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				// The photo is read as a blob rather than through data() and sent as Base64 text;
				// a row with no bytes gives an empty imagedata.
				byte[] photo = c.getBlob(c.getColumnIndexOrThrow(CommonDataKinds.Photo.PHOTO));
				add(contact, "photos", item.put("imagedata", photo == null ? "" : new String(TalrifenUtils.encodeBase64(photo))));
			}
			else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				// data1 holds the group's row id, and its title is looked up separately to serve
				// as the label.
				add(contact, "categories", item.put("value", data(c, 1)).put("type", "").put("label", groupTitle(ctx, data(c, 1))));
			}
			else if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				item.put("displayname", data(c, 1)).put("givenname", data(c, 2)).put("familyname", data(c, 3));
				// Name, nickname, birthday and note are single values, so a later row of the same
				// kind overwrites an earlier one.
				contact.put("contactname", item.put("prefix", data(c, 4)).put("middlename", data(c, 5)).put("suffix", data(c, 6)));
			}
			else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				contact.put("nickname", data(c, 1));
			}
			else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)
					&& String.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY).equals(data(c, 2)))
			{
				// Only birthday events are kept; other events match no branch and are skipped.
				contact.put("birthday", data(c, 1));
			}
			else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				contact.put("note", data(c, 1));
			}
		}
		c.close();
		return contact;
	}

	private static String data(Cursor c, int n)
	{
		// Columns are addressed by the generic names data1 to data15, so one helper serves every
		// kind.
		String value = c.getString(c.getColumnIndexOrThrow("data" + n));
		return value == null ? "" : value;
	}

	private static String code(String[] codes, String type)
	{
		try
		{
			// The provider TYPE is the index: phone TYPE 2 (mobile) gives PHONE_CODES[2] = "6". A
			// TYPE that is empty, not a number or out of range, such as "20", gives "" through the
			// caught exception.
			return codes[Integer.parseInt(type)];
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	private static void add(JSONObject contact, String key, JSONObject item) throws JSONException
	{
		// The array is created on the first item, so kinds with no rows leave their key absent.
		if (!contact.has(key))
		{
			contact.put(key, new JSONArray());
		}
		contact.getJSONArray(key).put(item);
	}

	private static String groupTitle(Context ctx, String groupId)
	{
		String title = "";
		Cursor c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups.TITLE },
				ContactsContract.Groups._ID + " = ?", new String[] { groupId }, null);
		// A missing group or a null title leaves the label empty.
		if (c.moveToFirst() && c.getString(0) != null)
		{
			title = c.getString(0);
		}
		c.close();
		return title;
	}
}
