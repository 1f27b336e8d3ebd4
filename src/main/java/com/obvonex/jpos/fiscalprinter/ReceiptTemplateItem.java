/*
 * Reads a receipt template from a JSON file into a list of items, each carrying five whole numbers
 * and one string. loadFromFile parses the file as a top-level JSON array and builds one item per
 * element. Each item gets the element's keys p1, p2, r, s, t and v through the setters, and the
 * list keeps the array order. A missing file or invalid JSON is printed to the error stream and
 * yields null instead of a list, so callers must handle null.
 */
package com.obvonex.jpos.fiscalprinter;

import com.obvonex.jpos.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReceiptTemplateItem {

    public String getV() {
        return value;
    }

    public void setV(String value) {
        this.value = value;
    }

    public long getT() {
        return type;
    }

    public void setT(long type) {
        this.type = type;
    }

    public long getS() {
        return start;
    }

    public void setS(long start) {
        this.start = start;
    }

    public long getR() {
        return row;
    }

    public void setR(long row) {
        this.row = row;
    }

    public long getP2() {
        return second;
    }

    public void setP2(long second) {
        this.second = second;
    }

    public long getP1() {
        return first;
    }

    public void setP1(long first) {
        this.first = first;
    }

    /**
     * Each field pairs with the accessors and JSON key of the same letter: first is P1 and p1,
     * second is P2 and p2, row is R and r, start is S and s, type is T and t, value is V and v.
     */
    private long first, second, row, start, type;
    private String value;

    public static List<ReceiptTemplateItem> loadFromFile(String fileName) {
        try {
            List<ReceiptTemplateItem> list = new ArrayList<ReceiptTemplateItem>();
            String jsonString = Utils.readStream(new FileInputStream(new File( fileName )));
            JSONParser parser = new JSONParser();
            // A top-level value that is not an array, or an element that is not an object, raises
            // ClassCastException, which is not caught here.
            JSONArray array = (JSONArray) parser.parse(jsonString);
            for (Object element : array) {
                ReceiptTemplateItem result = new ReceiptTemplateItem();
                JSONObject item = (JSONObject) element;
                // json-simple parses integral numbers as Long. A missing numeric key gives null,
                // which fails with NullPointerException when unboxed into the long setter, and a
                // fractional number fails the cast. A missing v just leaves value null.
                result.setP1((Long) item.get("p1"));
                result.setP2((Long) item.get("p2"));
                result.setR((Long) item.get("r"));
                result.setS((Long) item.get("s"));
                result.setT((Long) item.get("t"));
                result.setV((String) item.get("v"));
                list.add(result);
            }
            return list;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
