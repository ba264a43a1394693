/*
 * Writes a JSON description of a contact onto rows that already exist in the Android contacts
 * provider, changing each kind of data in place. setContactUpdata stores the raw contact id from
 * "uniqueid" in a static field, then goes through each section that is present in a fixed order
 * and calls one update method per item. List sections pass the item's position, so getDataId can
 * pick the matching existing row of that MIME type by _ID order. Each update method turns the
 * caller's numeric type codes into ContactsContract type constants and applies its own
 * one-operation batch straight away. Any exception stops the walk and is reported through
 * sendError.
 */
package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;

import com.talrifen.TalrifenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One update session; the contact id, the Contact used for events and the ContactDefined are
 * static, so constructing or calling another instance replaces them for every instance.
 */
public class ContactUpdata
{
    /**
     * Context whose content resolver runs every query, batch and group update in this class.
     */
    private Context mCtx;
    /**
     * Reused holder; updateCategories clears and refills it before the group rename, and
     * ContactUpdateClose empties it.
     */
    private ContentValues mValues = new ContentValues();
    /**
     * Built by the constructor to carry the caller's application, which sendError uses to deliver
     * events; its isValidParam decides which type codes and values are used.
     */
    private static Contact currentContact;
    private static ContactDefined conDefined;
    /**
     * Raw contact id from the last non-empty "uniqueid"; it is the RAW_CONTACT_ID in every
     * selection and in getDataId, and because it is static it carries over to a later call whose
     * JSON leaves "uniqueid" out.
     */
    private static String m_strContactId = "";

    /**
     * Takes only the application from currentCon; a fresh Contact and ContactDefined replace the
     * static ones.
     */
    public ContactUpdata(Context ctx, Contact currentCon)
    {
        this.mCtx = ctx;
        currentContact = new Contact("");
        currentContact.setApplication(currentCon.getApplication());

        conDefined = new ContactDefined();


    }

    /**
     * Empties the shared ContentValues; no other state is reset here.
     */
    public void ContactUpdateClose()
    {
        mValues.clear();
    }

    /**
     * Each section is gated by optString(...).length() > 0: a missing key yields "" and is
     * skipped, while an empty array becomes the text "[]", passes the gate, and then loops zero
     * times. Every update method applies its own batch, so when a later section fails, the
     * sections before it stay written.
     */
    @SuppressWarnings("static-access")
    public void setContactUpdata(JSONObject info)
    {
        JSONObject jsonTempObject = null;
        try
        {
            // Read before any section because every row lookup below selects by this id; an absent
            // or empty "uniqueid" keeps the previous call's value.
            if (info.optString("uniqueid").length() > 0)
                m_strContactId = info.getString("uniqueid");


            if (info.optString("phonenumbers").length() > 0)
            {
                // getJSONArray throws if "phonenumbers" holds a value that is not an array, and
                // the catch below then ends the whole update.
                JSONArray jsonArray = info.getJSONArray("phonenumbers");
                int intArrayLen = jsonArray.length();
                // Item j updates the j-th existing phone row of the contact; with three stored
                // numbers and two items, the third number is left as it was.
                for (int j = 0; j < intArrayLen; j++) {
                    jsonTempObject = jsonArray.getJSONObject(j);
                    updatePhoneNumber(jsonTempObject, j);
                }
            }

            if (info.optString("ims").length() > 0)
            {
                JSONArray jsonImArray = info.getJSONArray("ims");
                int intImArrayLen = jsonImArray.length();
                for( int j=0 ; j < intImArrayLen ; j++)
                {
                    jsonTempObject = jsonImArray.getJSONObject(j);
                    updateIms(jsonTempObject, j);
                }

            }

            if (info.optString("urls").length() > 0)
            {
                JSONArray jsonUrlArry = info.getJSONArray("urls");
                int intUrlArryLen = jsonUrlArry.length();
                for( int j=0 ; j < intUrlArryLen ; j++)
                {
                    jsonTempObject = jsonUrlArry.getJSONObject(j);
                    updateWeb(jsonTempObject, j);
                }
            }


            if (info.optString("emails").length() > 0)
            {
                JSONArray jsonEmailArry = info.getJSONArray("emails");
                int intEmailArryLen = jsonEmailArry.length();
                for( int j=0 ; j < intEmailArryLen ; j++)
                {
                    jsonTempObject = jsonEmailArry.getJSONObject(j);
                    updateEmail(jsonTempObject, j);
                }
            }

            if (info.optString("addresses").length() > 0)
            {
                JSONArray jsonAddArry = info.getJSONArray("addresses");
                int intAddArryLen = jsonAddArry.length();
                for( int j=0 ; j < intAddArryLen ; j++)
                {
                    jsonTempObject = jsonAddArry.getJSONObject(j);
                    updateAddress(jsonTempObject, j);
                }
            }

            if (info.optString("organizations").length() > 0)
            {
                JSONArray jsonOrgArry = info.getJSONArray("organizations");
                int intOrgArryLen = jsonOrgArry.length();
                for( int j=0 ; j < intOrgArryLen ; j++)
                {
                    jsonTempObject = jsonOrgArry.getJSONObject(j);
                    updateOrganizations(jsonTempObject, j);
                }
            }

            if (info.optString("photos").length() > 0)
            {
                JSONArray jsonPhotoArry = info.getJSONArray("photos");
                int intPhotoArryLen = jsonPhotoArry.length();
                for( int j=0 ; j < intPhotoArryLen ; j++)
                {
                    jsonTempObject = jsonPhotoArry.getJSONObject(j);
                    updatePhotos(jsonTempObject, j);
                }
            }

            if (info.optString("categories").length() > 0)
            {
                JSONArray jsonCatArry = info.getJSONArray("categories");
                int intCatArryLen = jsonCatArry.length();
                for( int j=0 ; j < intCatArryLen ; j++)
                {
                    jsonTempObject = jsonCatArry.getJSONObject(j);
                    // No index is passed, so every item renames the same group found for the
                    // contact; with two items, the second item's label is the one that remains.
                    updateCategories(jsonTempObject);
                }
            }

            if (info.optString("contactname").length() > 0)
            {
                // Unlike the list sections, "contactname" is a single object.
                jsonTempObject = info.getJSONObject("contactname");
                updateName(jsonTempObject);
            }

            // Nickname, birthday and note are plain strings stored directly under their keys.
            if (info.optString("nickname").length() > 0)
                updateNickname(info.getString("nickname"));

            if (info.optString("birthday").length() > 0)
                updateBirthday(info.getString("birthday"));

            if (info.optString("note").length() > 0)
                updateNote(info.getString("note"));

            // Runs only after every present section has been applied without an exception.
            currentContact.getFine("uniqueid", m_strContactId);


        }
        catch (JSONException e)
        {
            // getString throws instead of returning "" when a key is missing, so any item without
            // one of its required keys lands here and stops the update at that item.
            e.printStackTrace();
            sendError(e);
        }
        catch (Exception e)
        {
            // Other failures, such as an exception from applyBatch in the provider, end the walk
            // the same way and are reported through sendError.
            e.printStackTrace();
            sendError(e);
        }

    }

    /**
     * Type codes map to "4" home, "6" mobile, "10" work, "3" work fax, "2" home fax, "9" pager,
     * "1" callback, "0" custom, and any other accepted code to other; if isValidParam rejects the
     * type, it stays TYPE_CUSTOM with an empty label. Example: type "0" with label "Gym" stores
     * TYPE_CUSTOM and LABEL "Gym", while type "6" with the same label stores TYPE_MOBILE and LABEL
     * "".
     */
    private void updatePhoneNumber(JSONObject info, int index) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        // "value", "type" and "label" must all be present, because getString throws on a missing
        // key even when the label ends up unused.
        String strValue = info.getString("value");
        String strType = info.getString("type");
        String strLabel = info.getString("label");

        int intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        // the label is only stored for the custom type
        String strCustomLabel = "";
        if(currentContact.isValidParam(strType))
        {
            if("4".equals(strType))
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;

            }
            else if("6".equals(strType))
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

            }
            else if("10".equals(strType))
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;

            }
            else if("3".equals(strType))
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;

            }
            else if("2".equals(strType))
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;

            }
            else if("9".equals(strType))
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
            }
            else if("1".equals(strType) )
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;

            }
            else if("0".equals(strType) )
            {
                strCustomLabel = strLabel;
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
            }
            else
            {
                intSqliteType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            }
        }
        operationList = new ArrayList<ContentProviderOperation>();

        String  where = ContactsContract.Data._ID + " =? ";

        // The row is chosen by its _ID, taken from the contact's phone rows by position; an index
        // past the last row gives "".
        String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, index)};

        ContentProviderOperation upNumber = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strValue)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, intSqliteType)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, strCustomLabel)
                .build();

        operationList.add(upNumber);

        // Applied at once as a single-operation batch, so each phone item is written before the
        // next item is read.
        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
    }

    private void updateName(JSONObject info) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;

        // All six keys must exist, since getString throws on a missing one.
        String strDisplayname = info.getString("displayname");
        String strLastname = info.getString("familyname");
        String strFirstname = info.getString("givenname");
        String strMiddlename = info.getString("middlename");
        String strPrefix = info.getString("prefix");
        String strSuffix = info.getString("suffix");

        // When all six fields are empty there is nothing to write, and the stored name is left
        // unchanged.
        if (strDisplayname.length() == 0 && strLastname.length() == 0
                && strFirstname.length() == 0 && strMiddlename.length() == 0
                && strPrefix.length() == 0 && strSuffix.length() == 0)
        {
            return;
        }


        operationList = new ArrayList<ContentProviderOperation>();

        // The name row is found by contact id and MIME type rather than by position, so the update
        // reaches every structured-name row of that raw contact.
        String  where = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ";

        String[] params = new String[] {m_strContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

        // All six columns are written, so an empty JSON field clears its stored value whenever any
        // other field is filled; for example, a JSON name with only "givenname" set wipes the
        // stored family name.
        ContentProviderOperation upName = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, strDisplayname)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, strLastname)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, strFirstname)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, strMiddlename)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, strPrefix)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, strSuffix)
                .build();

        operationList.add(upName);

        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);

        Log.e("contact", "@@@ update!!!");
    }

    private void updateNickname(String strNickname) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        // When isValidParam rejects the nickname, no operation is built and the stored nickname is
        // unchanged.
        if (currentContact.isValidParam(strNickname))
        {
            operationList = new ArrayList<ContentProviderOperation>();

            String  where = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ";

            // Matched by contact id and Nickname MIME type, so every nickname row of that raw
            // contact gets the same value.
            String[] params = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};

            ContentProviderOperation upNickname = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, strNickname)
                    .build();
            operationList.add(upNickname);
            mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }
    }

    /**
     * All five keys are required. The label survives only for type "0"; every other type, or a
     * rejected one, clears it.
     */
    private void updateIms(JSONObject info, int index) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;

        String strValue = info.getString("value");
        String strType = info.getString("type");
        String strLabel = info.getString("label");
        String strPtype = info.getString("ptype");
        String strPlabel = info.getString("plabel");

        if(currentContact.isValidParam(strType))
        {
            if(!"0".equals(strType))
            {
                strLabel = "";
            }
        }
        else
        {
            strLabel = "";
        }

        // Protocol codes map to "1" AIM, "2" MSN, "3" Yahoo, "4" Skype, "5" QQ, "6" Google Talk,
        // "7" ICQ, "8" Jabber and "0" custom; other codes, and a rejected ptype, keep AIM. Only
        // ptype "0" keeps the JSON "plabel"; every other path replaces it with strLabel. Example:
        // type "0", label "lab", ptype "7" stores PROTOCOL_ICQ with CUSTOM_PROTOCOL "lab", while
        // ptype "0" with plabel "chat1" stores PROTOCOL_CUSTOM with "chat1".
        int nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
        if(currentContact.isValidParam(strPtype))
        {
            if("1".equals(strPtype))
            {
                strPlabel = strLabel;
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
            }
            else if("0".equals(strPtype))
            {
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
            }
            else if("6".equals(strPtype))
            {
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                strPlabel = strLabel;
            }
            else if("7".equals(strPtype))
            {
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                strPlabel = strLabel;
            }
            else if("8".equals(strPtype))
            {
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                strPlabel = strLabel;
            }
            else if("2".equals(strPtype))
            {
                 strPlabel = strLabel;
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
            }
            else if("5".equals(strPtype))
            {
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
                strPlabel = strLabel;
            }
            else if("4".equals(strPtype))
            {
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                strPlabel = strLabel;
            }
            else if("3".equals(strPtype))
            {
                strPlabel = strLabel;
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
            }
            else
            {
                strPlabel = strLabel;
                nType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
            }
        }
        else
        {
            strPlabel = strLabel;
        }
        operationList = new ArrayList<ContentProviderOperation>();

        String  where = ContactsContract.Data._ID + " =? ";

        String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, index)};

        ContentProviderOperation upIm = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(ContactsContract.CommonDataKinds.Im.DATA, strValue)
                .withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
                .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, strPlabel)
                .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, nType)
                .build();

        operationList.add(upIm);

        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
    }

    private void updateOrganizations(JSONObject info, int index) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        String strTitle = info.getString("title");
        String strCompName = info.getString("company");
        String strDepartment = info.getString("department");
        String strType = info.getString("type");
        String strLabel = info.getString("label");
        // Code "10" gives work with no label, "0" gives custom and keeps the label, and any other
        // accepted code gives other with no label; a rejected type stays TYPE_CUSTOM with an empty
        // label.
        int iType = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;

        if (currentContact.isValidParam(strType))
        {
            if ("10".equals(strType))
            {
                iType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
                strLabel = "";
            }
            else if ("0".equals(strType))
            {
                iType = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
            }
            else
            {
                iType = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
                strLabel = "";
            }
            mValues.put(ContactsContract.CommonDataKinds.Organization.TYPE, iType);
        }
        else
        {
            strLabel = "";
        }

        operationList = new ArrayList<ContentProviderOperation>();

        String  where = ContactsContract.Data._ID + " =? ";

        String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, index)};

        // Company, department and title are always written, so an empty JSON string clears the
        // stored value.
        ContentProviderOperation upOrganization = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, strCompName)
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, strDepartment)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, strTitle)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, iType)
                .withValue(ContactsContract.CommonDataKinds.Organization.LABEL, strLabel)
                .build();

        operationList.add(upOrganization);

        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
    }

    private void updateNote(String strNote) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        // Same rule as the nickname: a value rejected by isValidParam leaves the stored note
        // unchanged.
        if (currentContact.isValidParam(strNote))
        {
            operationList = new ArrayList<ContentProviderOperation>();

            String  where = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ";

            String[] params = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

            ContentProviderOperation upNote = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, strNote)
                    .build();
            operationList.add(upNote);
            mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }
    }

    private void updateWeb(JSONObject info, int index) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        String strWeb = info.getString("value");
        String strType = info.getString("type");
        int iType = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
        // Any type that isValidParam accepts becomes TYPE_HOMEPAGE, whatever its code; a rejected
        // type leaves TYPE_CUSTOM.
        if (currentContact.isValidParam(strType))
        {
            iType = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
        }
        // The row changes only when isValidParam accepts the URL itself.
        if (currentContact.isValidParam(strWeb))
        {
            operationList = new ArrayList<ContentProviderOperation>();

            String  where = ContactsContract.Data._ID + " =? ";

            String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, index)};

            ContentProviderOperation upWebsite = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, strWeb)
                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE, iType)
                    .build();

            operationList.add(upWebsite);

            mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }
    }

    private void updateEmail(JSONObject info, int index) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        String strEmail = info.getString("value");
        String strType = info.getString("type");
        String strLabel = info.getString("label");
        int iType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
        // the label is only stored for the custom type
        String strCustomLabel = "";

        // Code "10" gives work, "0" gives custom with the label, "4" gives home, "6" gives mobile,
        // and any other accepted code gives other; a rejected type stays TYPE_CUSTOM with no
        // label. Example: type "4" stores TYPE_HOME and LABEL "".
        if(currentContact.isValidParam(strType))
        {
            if("10".equals(strType))
            {
                iType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            }
            else if("0".equals(strType))
            {
                iType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
                strCustomLabel = strLabel;
            }
            else
            {
                if("4".equals(strType))
                {
                    iType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                }
                else if("6".equals(strType))
                {
                    iType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
                }
                else
                {
                    iType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                }
            }
        }

        // The type is worked out either way, but the row is written only when isValidParam accepts
        // the address.
        if (currentContact.isValidParam(strEmail))
        {

            operationList = new ArrayList<ContentProviderOperation>();

            String  where = ContactsContract.Data._ID + " =? ";

            String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, index)};

            ContentProviderOperation upEmail = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, strEmail)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, iType)
                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL, strCustomLabel)
                    .build();

            operationList.add(upEmail);

            mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }
    }

    private void updateAddress(JSONObject info, int index) throws Exception
    {
        // All seven keys must be present; the type rule matches email's, except that there is no
        // mobile case: "10" gives work, "0" gives custom with the label, "4" gives home, and
        // anything else gives other.
        String strCountry = info.getString("country");
        String strPostalCode = info.getString("postcode");
        String strLocality = info.getString("city");
        String strRegion = info.getString("region");
        String strAddressLine = info.getString("street");
        String strType = info.getString("type");
        String strLabel = info.getString("label");
        int iType = StructuredPostal.TYPE_CUSTOM;
        // the label is only stored for the custom type
        String strCustomLabel = "";

        if(currentContact.isValidParam(strType))
        {
            if("10".equals(strType))
            {
                iType = StructuredPostal.TYPE_WORK;
            }
            else if("0".equals(strType))
            {
                iType = StructuredPostal.TYPE_CUSTOM;
                strCustomLabel = strLabel;
            }
            else
            {
                if("4".equals(strType))
                {
                    iType = StructuredPostal.TYPE_HOME;
                }
                else
                {
                    iType = StructuredPostal.TYPE_OTHER;
                }
            }
        }

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        String  where = ContactsContract.Data._ID + " =? ";

        String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, index)};

        ContentProviderOperation upStructuredAddress = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(StructuredPostal.STREET, strAddressLine)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, strAddressLine)
                .withValue(StructuredPostal.CITY, strLocality)
                .withValue(StructuredPostal.REGION, strRegion)
                .withValue(StructuredPostal.POSTCODE, strPostalCode)
                .withValue(StructuredPostal.COUNTRY, strCountry)
                .withValue(StructuredPostal.TYPE, iType)
                .withValue(StructuredPostal.LABEL, strCustomLabel)
                .build();

        operationList.add(upStructuredAddress);

        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
    }

    private void updateBirthday(String strBirthday) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        if (currentContact.isValidParam(strBirthday))
        {
            operationList = new ArrayList<ContentProviderOperation>();

            // Also filtering on the event TYPE limits the update to birthday events, so other
            // event rows of the contact are not touched.
            String  where = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " =? ";

            // TYPE_BIRTHDAY is passed through String.valueOf because selection arguments must be
            // strings.
            String[] params = new String[] {m_strContactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};

            ContentProviderOperation upEvent = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, strBirthday)
                    .build();

            operationList.add(upEvent);

            mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }
    }

    private void updatePhotos(JSONObject info, int index) throws Exception
    {
        ArrayList<ContentProviderOperation> operationList = null;
        // "imagedata" is required; each item replaces the photo in the contact's index-th photo
        // row.
        String strValue = info.getString("imagedata");

        operationList = new ArrayList<ContentProviderOperation>();

        String  where = ContactsContract.Data._ID + " =? ";

        String[] params = new String[] {getDataId(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, index)};

        // String.getBytes() uses the platform default charset, and the result of
        // TalrifenUtils.decodeBase64 goes straight into the PHOTO blob.
        byte[] bytePhotoData = TalrifenUtils.decodeBase64(strValue.getBytes());

        ContentProviderOperation upPhoto = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytePhotoData)
                .build();

        operationList.add(upPhoto);

        mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
    }

    private void updateCategories(JSONObject info) throws JSONException
    {
        // getString requires "value", "type" and "label", but only the label reaches the provider.
        String strValue = info.getString("value");
        String strType = info.getString("type");
        String strLabel = info.getString("label");

        String selection = null;
        String queryGID = "";
        String[] groupProjection = { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, };
        String[] dataProjection = { ContactsContract.Data.DATA1, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE };

        // With a null selection, every group is listed in _ID order.
        Cursor contactGroupsCur = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, groupProjection, selection, null, ContactsContract.Groups._ID);

        // find the group the contact belongs to
        while (contactGroupsCur.moveToNext())
        {
            // For each group, this reads the group-membership data rows whose DATA1 holds that
            // group's id.
            selection = ContactsContract.Data.DATA1 + " = " + contactGroupsCur.getString(0) + " AND " + ContactsContract.Data.MIMETYPE
                    + " = 'vnd.android.cursor.item/group_membership'";

            Cursor dataCursor = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, dataProjection, selection, null, ContactsContract.Data._ID);

            while (dataCursor.moveToNext())
            {
                // The inner break stops at the first matching row, but the outer loop keeps
                // scanning, so a contact in several groups ends with queryGID set to the matching
                // group with the highest _ID.
                if (dataCursor.getString(2).equals("vnd.android.cursor.item/group_membership")
                        && dataCursor.getString(1).equals(m_strContactId))
                {
                    queryGID = contactGroupsCur.getString(0);
                    break;
                }
            }
            // Closed on every pass, before the next group's query opens a new cursor.
            dataCursor.close();
        }
        contactGroupsCur.close();

        // Cleared first so values put by another method do not go into the group row.
        mValues.clear();
        mValues.put(ContactsContract.Groups.TITLE, strLabel);

        // The rename changes the group row itself, so every member of that group shows the new
        // title; if no group matched, the argument is "".
        mCtx.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, mValues, ContactsContract.Groups._ID + " =? ", new String[] {queryGID});
    }

    // the id of the contact's index-th row of the kind, in the order Contact reads them back
    private String getDataId(String mimeType, int index)
    {
        String strId = "";
        String  where = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ";
        // Ordered by _ID so the same index picks the same row on each call; for rows with _IDs 41,
        // 57 and 90, index 1 returns "57".
        Cursor cursor = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data._ID},
                where, new String[] {m_strContactId, mimeType}, ContactsContract.Data._ID);
        // moveToPosition returns false for a negative index or one at or past the row count, which
        // leaves strId as "".
        if (cursor.moveToPosition(index))
            strId = cursor.getString(0);
        cursor.close();
        return strId;
    }

    // tells the caller that the update stopped; the sections before the failure stay updated
    private void sendError(Exception e)
    {
        // Error event with code "-1" and the exception message; if building the JSON fails, the
        // exception is printed and the event is still sent with whatever fields were already set.
        JSONObject resData = new JSONObject();
        try
        {
            resData.put("eventid", "onerror");
            resData.put("errorcode", "-1");
            resData.put("errormsg", "contact is NOT updated: " + e.getMessage());
        }
        catch (JSONException je) {je.printStackTrace();}
        // Delivered through the application held by the static currentContact, under that
        // contact's object id.
        currentContact.getApplication().sendDeviceEvent(currentContact.getObjectId(), "_onerror", resData.toString());
    }

}
