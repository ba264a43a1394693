/*
 * Creates a new device contact from a JSON description by writing rows through the
 * ContactsContract content provider. setNewContact first inserts an empty raw contact to obtain
 * its id, then walks a fixed series of JSON sections, handing each array item or scalar to a
 * private insert method that fills the shared mValues buffer, inserts one row tied to that raw
 * contact id, and clears the buffer again. mValues and the raw contact id exist only after
 * setNewContact has started, so ContactClose depends on it having run. Along the way the insert
 * methods write Contact's static m_strTempName, and setNewContact sets Contact.m_strTempFilter
 * before most of them.
 */
package com.talrifen.deviceAPI;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talrifen.TalrifenUtils;
import com.talrifen.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactNew
{

	private static final String LOG_TAG = "ContactNew";
	/*
	 * raw_contact data insert
	 */
	private static Context mCtx;
	/**
	 * Static like mCtx, so every construction of ContactNew replaces the value seen by all
	 * instances.
	 */
	private static ContactDefined m_cContactdefine;
	/**
	 * Static, so it holds the number of the most recent phone row written by any instance.
	 */
	private static String m_strPhone = "";
	/**
	 * A private Contact used here only for its isValidParam checks and the final getFine log call.
	 */
	private Contact m_cContact = null;
	/**
	 * One ContentValues buffer reused by every insert method; each method must clear it after
	 * inserting, or columns from one row would leak into the next row of a different MIME type.
	 */
	private ContentValues mValues = null;
	private Uri mRawContactUri = null;
	/**
	 * Id parsed from the raw contact insert; every Data row and group membership row written later
	 * points at it through RAW_CONTACT_ID.
	 */
	private long mRawContactId = 0;

	public ContactNew(Context cContext, Contact cContact)
	{

		// Only the application of the passed contact is copied onto a fresh Contact; the passed
		// object itself is not kept.
		m_cContact = new Contact("");
		m_cContact.setApplication(cContact.getApplication());
		m_cContactdefine = new ContactDefined();
		// mCtx is static, so after this line every instance resolves content through the context
		// given to the newest constructor call.
		mCtx = cContext;

	}

	public void setNewContact(JSONObject jObj)
	{

		mValues = new ContentValues();

		// An empty ContentValues creates a bare raw contact whose id anchors all later rows; this
		// runs outside the try block, so a failure here propagates to the caller.
		mRawContactUri = mCtx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, mValues);
		// If insert returned null, parseId throws here before any section is processed.
		mRawContactId = ContentUris.parseId(mRawContactUri);
		// The buffer was only used for the raw contact insert; clearing it leaves it empty for the
		// first data row.
		mValues.clear();

		try
		{
			// optString yields "" for a missing key, so the section is skipped; an empty array
			// still passes, since its text "[]" has length 2, and the loop then runs zero times.
			if ((jObj.optString("phonenumbers")).length() > 0)
			{
				JSONArray jArrayPhones = jObj.getJSONArray("phonenumbers");
				int jArrayPhonesLen = jArrayPhones.length();

				for (int i = 0; i < jArrayPhonesLen; i++)
				{
					JSONObject obj_Item = jArrayPhones.getJSONObject(i);
					// The filter is reset before each item, so it always names the section whose
					// insert is running.
					Contact.m_strTempFilter = "phonenumbers";
					insertPhoneNumber(obj_Item);
				}
			}

			if ((jObj.optString("ims")).length() > 0)
			{
				JSONArray jArrayIms = jObj.getJSONArray("ims");
				int jArrayImsLen = jArrayIms.length();

				for (int i = 0; i < jArrayImsLen; i++)
				{
					JSONObject obj_Item = jArrayIms.getJSONObject(i);
					Contact.m_strTempFilter = "ims";
					insertIms(obj_Item);
				}
			}

			if ((jObj.optString("urls")).length() > 0)
			{
				JSONArray jArrayUrls = jObj.getJSONArray("urls");
				int jArrayUrlsLen = jArrayUrls.length();

				for (int i = 0; i < jArrayUrlsLen; i++)
				{
					JSONObject obj_Item = jArrayUrls.getJSONObject(i);
					Contact.m_strTempFilter = "urls";
					insertWeb(obj_Item);
				}
			}

			// Sections run in a fixed order; for example, a missing "label" key in an email item
			// throws and skips addresses, organizations, photos and everything after, while rows
			// already inserted stay in the provider.
			if ((jObj.optString("emails")).length() > 0)
			{
				JSONArray jArrayEmails = jObj.getJSONArray("emails");

				int jArrayEmailsLen = jArrayEmails.length();

				for (int i = 0; i < jArrayEmailsLen; i++)
				{
					JSONObject obj_Item = jArrayEmails.getJSONObject(i);
					Contact.m_strTempFilter = "emails";
					insertEmail(obj_Item);
				}
			}

			if ((jObj.optString("addresses")).length() > 0)
			{
				JSONArray jArrayAddrs = jObj.getJSONArray("addresses");

				int jArrayAddrsLen = jArrayAddrs.length();

				for (int i = 0; i < jArrayAddrsLen; i++)
				{
					JSONObject obj_Item = jArrayAddrs.getJSONObject(i);
					Contact.m_strTempFilter = "addresses";
					insertAddress(obj_Item);
				}
			}

			if ((jObj.optString("organizations")).length() > 0)
			{
				JSONArray jArrayOrg = jObj.getJSONArray("organizations");

				int jArrayOrgLen = jArrayOrg.length();

				for (int i = 0; i < jArrayOrgLen; i++)
				{
					JSONObject obj_Item = jArrayOrg.getJSONObject(i);
					Contact.m_strTempFilter = "organizations";
					insertOrganizations(obj_Item);
				}
			}

			if ((jObj.optString("photos")).length() > 0)
			{
				JSONArray jArrayPhotos = jObj.getJSONArray("photos");

				int jArrayphotoLen = jArrayPhotos.length();

				for (int i = 0; i < jArrayphotoLen; i++)
				{
					JSONObject obj_Item = jArrayPhotos.getJSONObject(i);
					Contact.m_strTempFilter = "photos";
					insertPhotos(obj_Item);
				}
			}

			// Unlike the other sections, no filter is set here, so Contact.m_strTempFilter keeps
			// the value from the last section that ran.
			if ((jObj.optString("categories")).length() > 0)
			{
				JSONArray jArrayCategories = jObj.getJSONArray("categories");

				int jArrayCategoriesLen = jArrayCategories.length();

				for (int i = 0; i < jArrayCategoriesLen; i++)
				{
					JSONObject obj_Item = jArrayCategories.getJSONObject(i);
					insertCategories(obj_Item);
				}
			}

			if ((jObj.optString("contactname")).length() > 0)
			{
				// contactname is read as a single object, not an array, so at most one structured
				// name row is written.
				JSONObject contactName = jObj.getJSONObject("contactname");
				Contact.m_strTempFilter = "contactname";
				insertName(contactName);
			}

			if ((jObj.optString("nickname")).length() > 0)
			{
				String nickname = jObj.getString("nickname");
				Contact.m_strTempFilter = "nickname";
				insertNickname(nickname);
			}

			if ((jObj.optString("birthday")).length() > 0)
			{
				// Birthday also leaves Contact.m_strTempFilter unchanged.
				String birthday = jObj.getString("birthday");
				insertBirthday(birthday);
			}

			if ((jObj.optString("note")).length() > 0)
			{

				String note = jObj.getString("note");
				Contact.m_strTempFilter = "note";
				insertNote(note);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.e(LOG_TAG, "setNewContact" + m_cContact.getFine("uniqueid", String.valueOf(mRawContactId)));

	}

	public void ContactClose()
	{
		// Requires setNewContact to have run first, because mValues stays null until then.
		mValues.clear();
	}

	private void insertPhoneNumber(JSONObject obj_Item) throws JSONException
	{

		// All three keys are fetched with getString, so a missing key throws JSONException and
		// ends the caller's remaining sections.
		String value = obj_Item.getString("value");
		String type = obj_Item.getString("type");
		String label = obj_Item.getString("label");
		// TYPE_CUSTOM is the starting value, so codes "0", "5" and "8" keep it; "5" and "8" differ
		// from "0" only in blanking the label.
		int typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		m_strPhone = value;
		// map the phone type code to Phone.TYPE; only code "0" keeps its custom label
		if ("4".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			label = "";
		} else if ("6".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			label = "";
		} else if ("10".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			label = "";
		} else if ("3".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
			label = "";
		} else if ("2".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
			label = "";
		} else if ("9".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
			label = "";
		} else if ("1".equals(type))
		{
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
			label = "";
		} else if ("0".equals(type))
		{
			// custom type keeps the given label
		} else if ("5".equals(type) || "8".equals(type))
		{
			label = "";
		} else
		{
			// Any unlisted code, for example "7", is stored as TYPE_OTHER with an empty label.
			typeNum = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
			label = "";
		}

		Contact.m_strTempName = value;

		// Unlike the other insert methods, this one puts number, type and label without an
		// isValidParam check, so they are written as received.
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		mValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
		mValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeNum);
		mValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, label);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		// parseId throws if the insert returned null, which the caller's catch absorbs, skipping
		// the rest of the contact.
		Log.e(LOG_TAG, "" + ContentUris.parseId(dataUri));

		mValues.clear();

	}

	/**
	 * Builds one StructuredName row from whichever of the six parts pass isValidParam; all six
	 * keys must still exist in the object.
	 */
	private void insertName(JSONObject obj_Item) throws JSONException
	{

		String displayName = obj_Item.getString("displayname");
		String familyName = obj_Item.getString("familyname");
		String givenName = obj_Item.getString("givenname");
		String middleName = obj_Item.getString("middlename");
		String prefix = obj_Item.getString("prefix");
		String suffix = obj_Item.getString("suffix");

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);

		// Parts are checked in a fixed order, so m_strTempName ends as the last valid one; with
		// only givenname and suffix valid, it ends holding the suffix.
		if (m_cContact.isValidParam(displayName) == true)
		{
			Contact.m_strTempName = displayName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
		}

		if (m_cContact.isValidParam(familyName) == true)
		{
			Contact.m_strTempName = familyName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
		}

		if (m_cContact.isValidParam(givenName) == true)
		{
			Contact.m_strTempName = givenName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
		}

		if (m_cContact.isValidParam(middleName) == true)
		{
			Contact.m_strTempName = middleName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
		}

		if (m_cContact.isValidParam(prefix) == true)
		{
			Contact.m_strTempName = prefix;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
		}

		if (m_cContact.isValidParam(suffix) == true)
		{
			Contact.m_strTempName = suffix;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
		}

		// The row is inserted even when no part is valid, carrying just the raw contact id and
		// MIME type.
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();
	}

	private void insertNickname(String nickname)
	{

		// Nothing is inserted for a value that fails isValidParam; the buffer then stays as left
		// by the previous clear.
		if (m_cContact.isValidParam(nickname) == true)
		{
			Contact.m_strTempName = nickname;

			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
			mValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, nickname);
			mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			ContentUris.parseId(dataUri);
			mValues.clear();
		}

	}

	/**
	 * Builds one Im row: "type" chooses the Im type, "ptype" chooses the protocol, and "plabel"
	 * becomes the custom protocol name only for protocol code "0".
	 */
	private void insertIms(JSONObject obj_Item) throws JSONException
	{

		String value = obj_Item.getString("value");
		String type = obj_Item.getString("type");
		// required key, value not used
		obj_Item.getString("label");
		String savetype = obj_Item.getString("ptype");
		String savelabel = obj_Item.getString("plabel");
		String customProtocol = "";

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);

		if (m_cContact.isValidParam(value) == true)
		{
			Contact.m_strTempName = value;
			mValues.put(ContactsContract.CommonDataKinds.Im.DATA, value);
		}
		if (m_cContact.isValidParam(type) == true)
		{
			// Only code "7" maps to TYPE_OTHER; every other valid code, including "0", becomes
			// TYPE_CUSTOM.
			int typeNum = "7".equals(type) ? ContactsContract.CommonDataKinds.Im.TYPE_OTHER : ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
			mValues.put(ContactsContract.CommonDataKinds.Im.TYPE, typeNum);
		}
		if (m_cContact.isValidParam(savetype) == true)
		{
			int insertType;
			// map the protocol code to Im.PROTOCOL; only code "0" (custom) keeps its label
			if ("1".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
				savelabel = "";
			} else if ("0".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
			} else if ("6".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
				savelabel = "";
			} else if ("7".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
				savelabel = "";
			} else if ("8".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
				savelabel = "";
			} else if ("2".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
				savelabel = "";
			} else if ("5".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
				savelabel = "";
			} else if ("4".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
				savelabel = "";
			} else if ("3".equals(savetype))
			{
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
				savelabel = "";
			} else
			{
				// Unrecognised protocol codes fall back to PROTOCOL_AIM, the same as code "1".
				insertType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
				savelabel = "";
			}

			mValues.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, insertType);
			customProtocol = savelabel;
		}
		// Always written; it stays "" unless ptype is valid, and then holds plabel only when ptype
		// is "0".
		mValues.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, customProtocol);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();
	}

	/**
	 * Builds one Organization row from the company, department and title that pass isValidParam,
	 * plus a type and label derived from the type code.
	 */
	private void insertOrganizations(JSONObject obj_Item) throws JSONException
	{

		String title = obj_Item.getString("title");
		String company = obj_Item.getString("company");
		String department = obj_Item.getString("department");
		String type = obj_Item.getString("type");
		String label = obj_Item.getString("label");
		String orgLabel = "";
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		if (m_cContact.isValidParam(company) == true)
		{
			Contact.m_strTempName = company;
			mValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
		}
		if (m_cContact.isValidParam(department) == true)
		{

			Contact.m_strTempName = department;
			mValues.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
		}
		if (m_cContact.isValidParam(title) == true)
		{
			Contact.m_strTempName = title;
			mValues.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
		}
		if (m_cContact.isValidParam(type) == true)
		{
			// Unlisted codes keep TYPE_CUSTOM but lose their label; for example, "4" gives
			// TYPE_CUSTOM with an empty label.
			int typeNum = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
			if ("10".equals(type))
			{
				typeNum = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
				label = "";
			} else if ("0".equals(type))
			{
				// custom type keeps the given label
			} else if ("7".equals(type))
			{
				typeNum = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
				label = "";
			} else
			{
				label = "";
			}
			mValues.put(ContactsContract.CommonDataKinds.Organization.TYPE, typeNum);
			orgLabel = label;
		}

		// LABEL is always written, as "" when the type is invalid or not "0".
		mValues.put(ContactsContract.CommonDataKinds.Organization.LABEL, orgLabel);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();
	}

	private void insertNote(String note)
	{

		if (m_cContact.isValidParam(note) == true)
		{
			// Windows line breaks are turned into single newlines before storing; for example,
			// "a\r\nb" becomes "a\nb".
			note = note.replace("\r\n", "\n");
			Contact.m_strTempName = note;

			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
			mValues.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
			mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			ContentUris.parseId(dataUri);
			mValues.clear();
		}

	}

	/**
	 * Builds one Website row from the URL and, only for type code "12", TYPE_HOMEPAGE.
	 */
	private void insertWeb(JSONObject obj_Item) throws JSONException
	{

		String value = obj_Item.getString("value");
		String type = obj_Item.getString("type");
		// required key, value not used
		obj_Item.getString("label");

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		if (m_cContact.isValidParam(value) == true)
		{
			Contact.m_strTempName = value;
			mValues.put(ContactsContract.CommonDataKinds.Website.URL, value);
		}
		if (m_cContact.isValidParam(type) == true)
		{
			// Any other valid code writes no TYPE column at all, leaving the type to the
			// provider's default.
			if ("12".equals(type))
			{
				mValues.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
			}
		}

		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();

	}

	private void insertEmail(JSONObject obj_Item) throws JSONException
	{

		String value = obj_Item.getString("value");
		String type = obj_Item.getString("type");
		String label = obj_Item.getString("label");
		String emailLabel = "";

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		if (m_cContact.isValidParam(value) == true)
		{
			Contact.m_strTempName = value;
			mValues.put(ContactsContract.CommonDataKinds.Email.DATA, value);
		}
		if (m_cContact.isValidParam(type) == true)
		{
			// Code "10" gives TYPE_WORK, "4" TYPE_HOME, "6" TYPE_MOBILE and "7" TYPE_OTHER; any
			// other code stays TYPE_CUSTOM, and every code except "0" clears the label.
			int typeNum = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
			if ("10".equals(type))
			{
				typeNum = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				label = "";
			} else if ("0".equals(type))
			{
				// custom type keeps the given label
			} else
			{
				if ("4".equals(type))
				{
					typeNum = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				} else if ("6".equals(type))
				{
					typeNum = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
				} else if ("7".equals(type))
				{
					typeNum = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
				}
				label = "";
			}
			mValues.put(ContactsContract.CommonDataKinds.Email.TYPE, typeNum);
			emailLabel = label;
		}

		// LABEL is always written, as "" unless the type is valid and equal to "0".
		mValues.put(ContactsContract.CommonDataKinds.Email.LABEL, emailLabel);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();
	}

	/**
	 * Builds one StructuredPostal row from the address parts that pass isValidParam; all seven
	 * keys must be present.
	 */
	private void insertAddress(JSONObject obj_Item) throws JSONException
	{

		String country = obj_Item.getString("country");
		String postcode = obj_Item.getString("postcode");
		String city = obj_Item.getString("city");
		String region = obj_Item.getString("region");
		String street = obj_Item.getString("street");
		String type = obj_Item.getString("type");
		String label = obj_Item.getString("label");
		String addrLabel = "";

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);

		if (m_cContact.isValidParam(street) == true)
		{
			Contact.m_strTempName = street;
			mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
		}
		// A city equal to the literal text "undefined" is dropped even when it passes
		// isValidParam.
		if ((m_cContact.isValidParam(city) == true && (!city.equals("undefined"))))
		{
			Contact.m_strTempName = city;
			mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
		}
		if (m_cContact.isValidParam(region) == true)
		{
			Contact.m_strTempName = region;
			mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
		}

		if (m_cContact.isValidParam(postcode) == true)
		{
			Contact.m_strTempName = postcode;
			mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
		}
		if (m_cContact.isValidParam(country) == true)
		{
			Contact.m_strTempName = country;
			mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
		}
		if (m_cContact.isValidParam(type) == true)
		{
			// Code "10" gives TYPE_WORK, "4" TYPE_HOME and "7" TYPE_OTHER; other codes stay
			// TYPE_CUSTOM, and only "0" keeps its label.
			int typeNum = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
			if ("10".equals(type))
			{
				typeNum = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
				label = "";
			} else if ("0".equals(type))
			{
				// custom type keeps the given label
			} else
			{
				if ("4".equals(type))
				{
					typeNum = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
				} else if ("7".equals(type))
				{
					typeNum = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
				}
				label = "";
			}

			mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, typeNum);
			addrLabel = label;
		}

		mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addrLabel);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();
	}

	private void insertBirthday(String birthday)
	{

		if (m_cContact.isValidParam(birthday) == true)
		{
			Contact.m_strTempName = birthday;

			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
			// The birthday text is stored as received, with no date parsing or reformatting.
			mValues.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
			mValues.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			ContentUris.parseId(dataUri);
			mValues.clear();
		}
	}

	private void insertPhotos(JSONObject obj_Item) throws Exception
	{

		// The image arrives as Base64 text and is decoded to bytes before being stored in the
		// Photo column.
		String imagedata = obj_Item.getString("imagedata");

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);

		if (m_cContact.isValidParam(imagedata) == true)
		{
			Log.e(LOG_TAG, "Photo Contact New!!!");
			byte[] bImageData = TalrifenUtils.decodeBase64(imagedata.getBytes());

			mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bImageData);
		}
		// The Photo row is inserted even when imagedata fails isValidParam, then without a PHOTO
		// column.
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(dataUri);

		mValues.clear();
	}

	/**
	 * Creates a new visible, synced group titled with the label, then writes a GroupMembership row
	 * linking the raw contact to that group's id.
	 */
	private void insertCategories(JSONObject obj_Item) throws JSONException
	{

		// required keys, values not used
		obj_Item.getString("value");
		obj_Item.getString("type");
		String label = obj_Item.getString("label");
		String groupId = "";

		// When the label is not valid, the group is inserted without a TITLE.
		if (m_cContact.isValidParam(label) == true)
		{
			mValues.put(ContactsContract.Groups.TITLE, label);
		}

		mValues.put(ContactsContract.Groups.DELETED, 0);
		mValues.put(ContactsContract.Groups.SHOULD_SYNC, 1);
		mValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);

		// A group is inserted on every call, so repeating a category label adds another group with
		// the same title.
		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, mValues);
		ContentUris.parseId(dataUri);
		mValues.clear();

		// look up the id of the group with this title
		String[] projections =
		{ ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SOURCE_ID };
		// All groups are read, sorted ascending by _id, so a later match in the loop has a higher
		// id.
		Cursor cursor = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projections, null, null, "_id");

		// The last matching title wins, so among same-titled groups the one with the highest _id
		// is chosen; if none matches, groupId stays "".
		while (cursor.moveToNext())
		{
			if (label.equals(cursor.getString(1)))
			{
				groupId = cursor.getString(0);
			}
		}
		cursor.close();

		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		// groupId is written as text; when no title matched, the empty string is what goes into
		// GROUP_ROW_ID.
		mValues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

		Uri membershipUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);

		ContentUris.parseId(membershipUri);

		mValues.clear();

	}

	/**
	 * Queries the CONTACT_ID and DATA1 columns of every Data row belonging to the current raw
	 * contact and logs the row and column counts.
	 */
	private void testQuery()
	{
		final String[] projection =
		{ ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1 };

		// The raw contact id is placed inside quotes directly in the selection string, and no
		// selection arguments are passed.
		String select = ContactsContract.Data.RAW_CONTACT_ID + " = '" + mRawContactId + "'";
		Log.e(LOG_TAG, "select : " + select);
		// Rows are sorted by display name using the localized collation.
		Cursor query = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, select, null,
				ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		Log.e(LOG_TAG, "query.getCount(); : " + query.getCount());
		Log.e(LOG_TAG, "query.getColumnCount(); : " + query.getColumnCount());
	}

}
