package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an HTML response into JSON: each table becomes an array of row objects keyed by its
 * header cells.
 */
public class HtmlScanner
{
    private static final Pattern TABLE = Pattern.compile("(?is)<table\\b([^>]*)>(.*?)</table\\s*>");
    private static final Pattern ID = Pattern.compile("(?is)\\bid\\s*=\\s*[\"']?([^\"'\\s>]+)");
    private static final Pattern ROW = Pattern.compile("(?is)<tr\\b[^>]*>(.*?)(?=</tr\\s*>|<tr\\b|$)");
    private static final Pattern CELL = Pattern.compile("(?is)<(t[hd])\\b[^>]*>(.*?)(?=</t[hd]\\s*>|<t[hd]\\b|$)");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    /**
     * One table gives an array of its rows; several give an object holding each table's array
     * under its id (else "table1", "table2", ...); a page without tables gives an empty array.
     * A row's cells are named by the header row (a first row of &lt;th&gt; cells); cells past the
     * header, or in a table without one, are named "column1", "column2", ...
     */
    public byte[] scan(ServiceResponse response) {
        String html = new String(response.getData().getBytes(), CoreUtil.CHARSET);
        ObjectNode tables = CoreUtil.MAPPER.createObjectNode();
        ArrayNode last = CoreUtil.MAPPER.createArrayNode();
        Matcher table = TABLE.matcher(html);
        while (table.find()) {
            last = CoreUtil.MAPPER.createArrayNode();
            List<String> header = null;
            Matcher row = ROW.matcher(table.group(2));
            while (row.find()) {
                List<String> cells = new ArrayList<String>();
                boolean headerCells = false;
                Matcher cell = CELL.matcher(row.group(1));
                while (cell.find()) {
                    headerCells |= cell.group(1).equalsIgnoreCase("th");
                    cells.add(text(cell.group(2)));
                }
                if (header == null && headerCells) {
                    header = cells;
                    continue;
                }
                if (cells.isEmpty()) {
                    continue;
                }
                ObjectNode values = last.addObject();
                for (int i = 0; i < cells.size(); i++) {
                    String name = header != null && i < header.size() ? header.get(i) : "";
                    values.put(name.isEmpty() ? "column" + (i + 1) : name, cells.get(i));
                }
            }
            Matcher id = ID.matcher(table.group(1));
            tables.set(id.find() ? id.group(1) : "table" + (tables.size() + 1), last);
        }
        try {
            return CoreUtil.MAPPER.writeValueAsBytes(tables.size() > 1 ? tables : last);
        }
        catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of a cell: tags removed, entities decoded, white space collapsed.
     */
    private static String text(String cell) {
        String text = TAG.matcher(cell).replaceAll(" ");
        Matcher entity = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String value;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            else if (name.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
            else {
                switch (name.toLowerCase()) {
                case "amp": value = "&"; break;
                case "lt": value = "<"; break;
                case "gt": value = ">"; break;
                case "quot": value = "\""; break;
                case "apos": value = "'"; break;
                case "nbsp": value = " "; break;
                default: value = entity.group();
                }
            }
            entity.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        entity.appendTail(sb);
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
