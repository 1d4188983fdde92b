package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * The result of one or more actions: a status and named responses, written as
 * &lt;results&gt;&lt;status code="..."/&gt;...&lt;/results&gt; through a SAX1 DocumentHandler.
 */
public class ActionResponse {
    /** What a response reports in its status element; StatusException and OK implement it. */
    public interface Status {
        String getCode();

        String getSubcode();

        String getLogCode();

        String getModuleId();

        String[] getCommentParams();

        void parse(DocumentHandler dh, boolean debug) throws Exception;
    }

    /** A named part of a response that writes itself as an element called name. */
    public static abstract class Response {
        public abstract void parse(DocumentHandler dh, String name) throws Exception;

        /** The response as plain maps, arrays and strings (for remoting): what parse writes, read as a Row or Rows. */
        public Object getResultMap() throws Exception {
            Element root = new Element("response");
            parse(new HandlerBase() {
                private Element m_current = root;

                @Override
                public void startElement(String name, AttributeList atts) {
                    Element e = new Element(name);
                    for (int i = 0; i < atts.getLength(); i++)
                        if (atts.getValue(i) != null)
                            e.setAttribute(atts.getName(i), atts.getValue(i));
                    m_current.addContent(e);
                    m_current = e;
                }

                @Override
                public void endElement(String name) {
                    m_current = m_current.getParentElement();
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    m_current.addContent(new String(ch, start, length));
                }
            }, "response");
            return resultOf(toResponse(root.getChildren().get(0)));
        }
    }

    public static class Atts implements AttributeList {
        public static final Atts NONE = new Atts(new String[0], new String[0]);
        private final String[] m_names, m_values;

        public Atts(String[] names, String[] values) {
            m_names = names;
            m_values = values;
        }

        public int getLength() {
            return m_names.length;
        }

        public String getName(int i) {
            return m_names[i];
        }

        public String getType(int i) {
            return "CDATA";
        }

        public String getValue(int i) {
            return m_values[i];
        }

        public String getType(String name) {
            return "CDATA";
        }

        public String getValue(String name) {
            for (int i = 0; i < m_names.length; i++)
                if (m_names[i].equals(name))
                    return m_values[i];
            return null;
        }
    }

    public static final Status OK = new Status() {
        public String getCode() {
            return "ok";
        }

        public String getSubcode() {
            return null;
        }

        public String getLogCode() {
            return "IA_OK";
        }

        public String getModuleId() {
            return null;
        }

        public String[] getCommentParams() {
            return null;
        }

        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", new Atts(new String[] { "code" }, new String[] { "ok" }));
            dh.endElement("status");
        }
    };

    private Status m_status = OK;
    private Status m_displayStatus;
    /** name to Response (Row and Rows among them) or jdom2 Element */
    private final Map<String, Object> m_map = new LinkedHashMap<>();

    public ActionResponse() {
    }

    /** Rebuilds a response from its XML (as another host sent it): the status, then Row and Rows responses. */
    public ActionResponse(Element root) throws Exception {
        for (Element e : root.getChildren()) {
            if ("status".equals(e.getName())) {
                Row r = Row.emptyRow();
                r.set("code", e.getAttributeValue("code"));
                r.set("subcode", e.getAttributeValue("subcode", ""));
                Element inv = e.getChild("invalid");
                if (inv != null)
                    for (Attribute a : inv.getAttributes())
                        r.set(a.getName(), a.getValue());
                try {
                    if (!OK.getCode().equals(e.getAttributeValue("code")))
                        m_status = StatusException.getStatusException(r);
                } catch (Exception x) {
                    // a status this host cannot rebuild still reports the failure
                    m_status = new StatusException.InternalError(x);
                }
            } else
                m_map.put(e.getName(), toResponse(e));
        }
    }

    /** Rows of an element's like-named children that carry data, or else a Row of the element. */
    private static Response toResponse(Element e) {
        List<Element> c = e.getChildren();
        if (!e.hasAttributes() && !c.isEmpty() && c.stream().allMatch(x -> x.getName().equals(c.get(0).getName())
                && (x.hasAttributes() || !x.getChildren().isEmpty()))) {
            List<Row> rows = new ArrayList<>();
            for (Element x : c)
                rows.add(toRow(x));
            return Rows.getRows(rows).setRowName(c.get(0).getName());
        }
        return toRow(e);
    }

    /** Attributes stay attributes (type 1), child elements become text fields. */
    private static Row toRow(Element e) {
        Row r = Row.emptyOrderRow();
        for (Attribute a : e.getAttributes())
            r.set(a.getName(), a.getValue(), 1);
        for (Element x : e.getChildren())
            r.set(x.getName(), x.getText());
        return r;
    }

    public Status getStatus() {
        return m_status;
    }

    public void setStatus(Status status) {
        m_status = status;
    }

    /** A status shown besides the main one, e.g. the original status after a redirect. */
    public void setDisplayStatus(Status status) {
        m_displayStatus = status;
    }

    public Map<String, Object> frameworkGetResponseMap() {
        return m_map;
    }

    public boolean contains(String name) {
        return m_map.containsKey(name);
    }

    /** The response added under name (a Row, Rows or other Response), or null; name null: the first rows added. */
    @SuppressWarnings("unchecked")
    public <T extends Response> T getResponse(String name) {
        Object o = name != null ? m_map.get(name) : m_map.values().stream().filter(Rows.class::isInstance).findFirst().orElse(null);
        return o instanceof Response ? (T) o : null;
    }

    /** A Row, Rows (one &lt;row&gt; per row unless named otherwise) or other Response, written as name. */
    public void add(String name, Response r) {
        m_map.put(name, r);
    }

    /** Writes &lt;name&gt; with one &lt;rowName&gt; element per row. */
    public void add(String name, String rowName, Rows rows) {
        m_map.put(name, rows.setRowName(rowName));
    }

    public void add(String name, List<? extends Row> rows) {
        add(name, Rows.getRows(rows));
    }

    public void add(String name, String rowName, List<? extends Row> rows) {
        add(name, rowName, Rows.getRows(rows));
    }

    public void add(Element e) {
        String name = e.getName();
        for (int i = 2; m_map.containsKey(name); i++)
            name = e.getName() + "#" + i;
        m_map.put(name, e);
    }

    /** jdom 1 elements of the older code are taken over as jdom2 elements. */
    public void add(org.jdom.Element e) {
        add(toJdom2(e));
    }

    /** Takes over every response of each of resps. */
    public void add(List<ActionResponse> resps) {
        for (ActionResponse r : resps)
            r.m_map.forEach((k, v) -> {
                if (v instanceof Element)
                    add((Element) v);
                else
                    m_map.put(k, v);
            });
    }

    private static Element toJdom2(org.jdom.Element e) {
        Element n = new Element(e.getName());
        for (Object a : e.getAttributes())
            n.setAttribute(((org.jdom.Attribute) a).getName(), ((org.jdom.Attribute) a).getValue());
        for (Object c : e.getContent())
            if (c instanceof org.jdom.Element)
                n.addContent(toJdom2((org.jdom.Element) c));
            else if (c instanceof org.jdom.Text)
                n.addContent(((org.jdom.Text) c).getText());
        return n;
    }

    /** Every response as plain data: a Row becomes a map of its fields, Rows an array of such maps. */
    public Map<String, Object> getResultMap() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m_map.entrySet())
            m.put(e.getKey(), resultOf(e.getValue()));
        return m;
    }

    private static Object resultOf(Object v) throws Exception {
        if (v instanceof Rows) {
            List<Object> l = new ArrayList<>();
            for (Iterator<Row> i = ((Rows) v).iterator(); i.hasNext();)
                l.add(i.next().getResultMap());
            return l.toArray();
        }
        return v instanceof Response ? ((Response) v).getResultMap() : v;
    }

    public static void addElement(DocumentHandler dh, String name, String value) throws SAXException {
        dh.startElement(name, Atts.NONE);
        if (value != null)
            dh.characters(value.toCharArray(), 0, value.length());
        dh.endElement(name);
    }

    /**
     * Writes &lt;results&gt;, the status (traces only when debug), the display status and every
     * response in the order added; document adds startDocument/endDocument around it.
     */
    public void parse(DocumentHandler dh, boolean debug, boolean document) throws Exception {
        if (document)
            dh.startDocument();
        dh.startElement("results", Atts.NONE);
        m_status.parse(dh, debug);
        if (m_displayStatus != null) {
            dh.startElement("display-status", Atts.NONE);
            m_displayStatus.parse(dh, debug);
            dh.endElement("display-status");
        }
        for (Map.Entry<String, Object> e : m_map.entrySet())
            if (e.getValue() instanceof Response)
                ((Response) e.getValue()).parse(dh, e.getKey());
            else
                parseElement(dh, (Element) e.getValue());
        dh.endElement("results");
        if (document)
            dh.endDocument();
    }

    private static void parseElement(DocumentHandler dh, Element e) throws SAXException {
        List<Attribute> as = e.getAttributes();
        String[] n = new String[as.size()], v = new String[as.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = as.get(i).getName();
            v[i] = as.get(i).getValue();
        }
        dh.startElement(e.getName(), new Atts(n, v));
        for (Content c : e.getContent())
            if (c instanceof Element)
                parseElement(dh, (Element) c);
            else if (c instanceof Text) {
                char[] t = ((Text) c).getText().toCharArray();
                dh.characters(t, 0, t.length);
            }
        dh.endElement(e.getName());
    }
}
