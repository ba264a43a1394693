/*
 * Holds a project's configuration and update item, parsed from XML or bootstrap JSON and written
 * back as XML. Both load paths reduce their input to name-based Attributes lookups for the config,
 * the update and each resource, then hand them to read, which resets every field and applies
 * defaults for absent or unparseable values. Each successful load therefore replaces every field
 * of the same instance. save writes all fields in the XML shape that load accepts, so a saved file
 * loads back to equal values.
 */
package com.talrifen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * What a project holds: the application configuration and the update item with its resources.
 * A definition on a server or in a file is read from XML or from the bootstrap JSON, the archive
 * info of what is installed from XML, and it is saved as XML:
 * <pre>
 * &lt;typedefinition&gt;
 *   &lt;config theme="2" notification="true" errormsg="false" requestmissingmessage="false"/&gt;
 *   &lt;update updatetype="client" timeout="30"&gt;
 *     &lt;resource file="app.js" version="1.0" engine="false" os="android" device="all" retry="2" timeout="30"/&gt;
 *   &lt;/update&gt;
 * &lt;/typedefinition&gt;
 * </pre>
 * The JSON has the same shape: {"config": {...}, "update": {..., "resource": [{...}]}}.
 */
public class TalrifenTypeDefinition {

    /** Theme: 1 dark, 2 light, any other value keeps the manifest theme. */
    public static class ApplicationConfig {
        /**
         * Stays 0 until read, which also writes 0 when theme is absent or not an integer, e.g.
         * "dark" gives 0.
         */
        int theme = 0;

        public int getTheme() {
            return theme;
        }
    }

    public static class UpdatorConfig {
        boolean errormsg = false;

        public boolean isErrormsg() {
            return errormsg;
        }
    }

    public static class PushServerConfig {
        boolean requestMissingMessage = false;

        public boolean isRequestMissingMessage() {
            return requestMissingMessage;
        }
    }

    /** The resources of the project and how they are updated. */
    public static class UpdateItem {
        private final String updatetype;
        private final int timeout;
        /**
         * Filled only by read, in the order the resources appear in the input; save writes them
         * back in that order.
         */
        private final List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();

        UpdateItem(String updatetype, int timeout) {
            this.updatetype = updatetype;
            this.timeout = timeout;
        }

        /** "client" or "server". */
        public String getUpdatetype() {
            return updatetype;
        }

        /** Seconds. */
        public int getTimeout() {
            return timeout;
        }

        /** Adds to the list the resources for the os and the device ("all" fits any device). */
        public List<TalrifenUpdateResource> lookup(String os, String device, List<TalrifenUpdateResource> list) {
            for (TalrifenUpdateResource r : resources) {
                TalrifenUpdateResource.UpdateOS u = r.getUpdateOS();
                // os must be non-null since equals is called on it; device must match exactly
                // unless the resource says "all". E.g. os "android", device "tablet": resources
                // with device "all" or "tablet" are added, ones with "phone" or os "ios" are not.
                if (os.equals(u.os) && ("all".equals(u.device) || device.equals(u.device))) {
                    list.add(r);
                }
            }
            return list;
        }
    }

    /** The values of one element or object by name, null when absent. */
    private interface Attributes {
        String get(String name);
    }

    /**
     * Stands in for an absent config element or object, so read falls back to every default
     * instead of handling null.
     */
    private static final Attributes NONE = name -> null;

    private final ApplicationConfig applicationConfig = new ApplicationConfig();
    private final UpdatorConfig updatorConfig = new UpdatorConfig();
    private final PushServerConfig pushServerConfig = new PushServerConfig();
    private boolean notification = false;
    private UpdateItem updateItem = null;

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public boolean enableNotification() {
        return notification;
    }

    public UpdatorConfig getUpdatorConfig() {
        return updatorConfig;
    }

    public PushServerConfig getPushServerConfig() {
        return pushServerConfig;
    }

    /** Null when the definition lists no update. */
    public UpdateItem getUpdateItem() {
        return updateItem;
    }

    public void load(File file) throws IOException, ParserConfigurationException, SAXException {
        InputStream is = new FileInputStream(file);
        try {
            load(is);
        } finally {
            // The stream is closed even when parsing throws; load(InputStream) itself leaves its
            // stream open.
            is.close();
        }
    }

    /** Reads a definition in either format: a JSON object as the bootstrap, any other text as XML. */
    public void load(InputStream is) throws IOException, ParserConfigurationException, SAXException {
        // The whole input is buffered because the format is chosen from its text, and the XML
        // parser then needs the bytes again from the start.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; ) {
            bos.write(buffer, 0, n);
        }
        String text = bos.toString("utf-8");
        // Leading whitespace is ignored; only a '{' after it selects JSON, and everything else
        // goes to the XML parser.
        if (text.trim().startsWith("{")) {
            try {
                fromBootstrap(text);
            } catch (JSONException e) {
                // Wrapping lets callers handle unreadable input of either format as one
                // IOException.
                throw new IOException(e);
            }
            return;
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(bos.toByteArray())).getDocumentElement();
        Element update = child(root, "update");
        List<Attributes> resources = new ArrayList<Attributes>();
        if (update != null) {
            // getElementsByTagName matches resource elements at any depth under update, in
            // document order.
            NodeList list = update.getElementsByTagName("resource");
            for (int i = 0; i < list.getLength(); i++) {
                resources.add(attributes((Element)list.item(i)));
            }
        }
        read(attributes(child(root, "config")), update == null ? null : attributes(update), resources);
    }

    public void fromBootstrap(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject update = root.optJSONObject("update");
        List<Attributes> resources = new ArrayList<Attributes>();
        // An update object without a resource array yields an update item with no resources; an
        // array entry that is not an object makes getJSONObject throw.
        JSONArray list = update == null ? null : update.optJSONArray("resource");
        for (int i = 0; list != null && i < list.length(); i++) {
            resources.add(attributes(list.getJSONObject(i)));
        }
        read(attributes(root.optJSONObject("config")), update == null ? null : attributes(update), resources);
    }

    /** Writes the definition as XML, as load reads it. */
    public void save(File file) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<typedefinition>\n");
        sb.append("  <config").append(attr("theme", applicationConfig.theme)).append(attr("notification", notification))
            .append(attr("errormsg", updatorConfig.errormsg))
            .append(attr("requestmissingmessage", pushServerConfig.requestMissingMessage)).append("/>\n");
        // The update element is written only when present, so a definition without one reloads
        // with a null update item.
        if (updateItem != null) {
            sb.append("  <update").append(attr("updatetype", updateItem.updatetype))
                .append(attr("timeout", updateItem.timeout)).append(">\n");
            for (TalrifenUpdateResource r : updateItem.resources) {
                TalrifenUpdateResource.UpdateOS u = r.getUpdateOS();
                sb.append("    <resource").append(attr("file", r.getFile())).append(attr("version", r.getVersion()))
                    .append(attr("engine", r.isEngine())).append(attr("os", u.os)).append(attr("device", u.device))
                    .append(attr("retry", u.retry)).append(attr("timeout", u.timeout)).append("/>\n");
            }
            sb.append("  </update>\n");
        }
        sb.append("</typedefinition>\n");
        file.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(sb.toString().getBytes("utf-8"));
        } finally {
            os.close();
        }
    }

    /**
     * Every field is overwritten, so values missing from the new input fall back to defaults
     * rather than keeping earlier ones; parseBoolean turns null or anything but "true" in any case
     * into false.
     */
    private void read(Attributes config, Attributes update, List<Attributes> resources) {
        applicationConfig.theme = toInt(config.get("theme"), 0);
        notification = Boolean.parseBoolean(config.get("notification"));
        updatorConfig.errormsg = Boolean.parseBoolean(config.get("errormsg"));
        pushServerConfig.requestMissingMessage = Boolean.parseBoolean(config.get("requestmissingmessage"));
        updateItem = null;
        if (update == null) {
            return;
        }
        String updatetype = update.get("updatetype");
        // Defaults are updatetype "client" and timeout 30, so <update timeout="x"/> gives a client
        // update with 30 seconds.
        updateItem = new UpdateItem(updatetype == null ? "client" : updatetype, toInt(update.get("timeout"), 30));
        for (Attributes r : resources) {
            String os = r.get("os");
            String device = r.get("device");
            // Per-resource defaults are os "android", device "all", retry 0 and timeout 30; file
            // and version stay null when absent.
            updateItem.resources.add(new TalrifenUpdateResource(r.get("file"), r.get("version"),
                Boolean.parseBoolean(r.get("engine")), new TalrifenUpdateResource.UpdateOS(os == null ? "android" : os,
                device == null ? "all" : device, toInt(r.get("retry"), 0), toInt(r.get("timeout"), 30))));
        }
    }

    private static Element child(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        // Returns the first element of that name anywhere under parent in document order, or null
        // when there is none.
        return list.getLength() > 0 ? (Element)list.item(0) : null;
    }

    private static Attributes attributes(final Element e) {
        // An absent attribute gives null rather than the empty string getAttribute returns, so
        // read applies its defaults.
        return e == null ? NONE : name -> e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Attributes attributes(final JSONObject o) {
        // optString gives the text form of any value, so {"theme": 2} and {"theme": "2"} both read
        // as 2.
        return o == null ? NONE : name -> o.has(name) ? o.optString(name) : null;
    }

    private static int toInt(String value, int defaultValue) {
        try {
            // Trims before parsing, so " 45 " gives 45, while null, "", "4.5" or text beyond the
            // int range give the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String attr(String name, Object value) {
        // A null value leaves the attribute out, which load reads back as absent.
        if (value == null) {
            return "";
        }
        // & is replaced first, so the entities the later replacements add are not escaped again.
        return " " + name + "=\"" + value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }
}
