/*
 * Sends text to web analysis and geocoding services over HTTP and turns their XML replies into
 * lists of YahooSearchElement. getKeyphrase and getMorpheme send a sentence to a key-phrase
 * endpoint and a morphological-analysis endpoint. getGeo sends a query to a geocoder, and for each
 * address found, getLocationElement makes a second request for its latitude and longitude. Base
 * hosts can be overridden through system properties, and the app id comes from SoichaUtil. Each
 * method closes its stream in finally, prints IO and parse errors, and returns whatever it has
 * collected, which may be an empty list.
 */
package jp.co.welrofen.android.soicha.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.adapter.YahooSearchElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @class YahooSearchUtil.java
 * @brief Yahooの解析サービスを利用する
 */

public class YahooSearchUtil {

    /**
     * Collects the text of every Keyphrase element in document order.
     */
    public static ArrayList<YahooSearchElement> getKeyphrase(String word) {
        ArrayList<YahooSearchElement> resultList = new ArrayList<YahooSearchElement>();
        try {
            // The sentence is URL-encoded as UTF-8, so a space becomes '+' and each non-ASCII byte
            // becomes %XX.
            URL sourceUrl = new URL(
                    System.getProperty("soicha.yahoo.jlp", "http://jlp.yahooapis.jp") + "/KeyphraseService/V1/extract?appid="
                    + SoichaUtil.getYahooApplicationId()
                    + "&sentence="
                    + URLEncoder.encode(word, "UTF-8"));

            InputStream is = sourceUrl.openStream();
            try {
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is, "UTF-8");

            // Walks the parser events until END_DOCUMENT and looks only at start tags.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("Keyphrase".equals(parser.getName())) {
                        // next() moves from the start tag to its content; for an empty element it
                        // lands on END_TAG, getText returns null, and the added element has null
                        // text.
                        parser.next();
                        YahooSearchElement element = new YahooSearchElement();
                        element.type = YahooSearchElement.ELEMENT_TYPE_YAHOO_SEARCH;
                        element.text = parser.getText();
                        resultList.add(element);
                    }
                }
            }
            } finally {
                is.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Returns the surface strings from the uniq_result part of the reply; the request asks for
     * both analyses, but only this part is read.
     */
    public static ArrayList<YahooSearchElement> getMorpheme(String word) {
        ArrayList<YahooSearchElement> resultList = new ArrayList<YahooSearchElement>();
        try {
            URL sourceUrl = new URL(
                    System.getProperty("soicha.yahoo.jlp", "http://jlp.yahooapis.jp") + "/MAService/V1/parse?appid="
                    + SoichaUtil.getYahooApplicationId()
                    + "&results=ma,uniq&uniq_filter=9%7C10&sentence="
                    + URLEncoder.encode(word, "UTF-8"));

            InputStream is = sourceUrl.openStream();
            try {
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is, "UTF-8");

            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // From uniq_result onward, the inner loop reads every surface element up to
                    // the end of the document; surface tags that appear before uniq_result are
                    // never collected.
                    if ("uniq_result".equals(parser.getName())) {
                        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if ("surface".equals(parser.getName())) {
                                    parser.next();
                                    YahooSearchElement element = new YahooSearchElement();
                                    element.type = YahooSearchElement.ELEMENT_TYPE_YAHOO_SEARCH;
                                    element.text = parser.getText();
                                    resultList.add(element);
                                }
                            }
                        }
                        // 文書の終端に達したので外側のループも抜ける
                        break;
                    }
                }
            }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Each Address found starts its own geocoding request, so a reply with three addresses costs
     * four network calls in total.
     */
    public static ArrayList<YahooSearchElement> getGeo(String word) {
        ArrayList<YahooSearchElement> resultList = new ArrayList<YahooSearchElement>();
        try {
            URL sourceUrl = new URL(
                    System.getProperty("soicha.yahoo.olp", "http://contents.search.olp.yahooapis.jp") + "/OpenLocalPlatform/V1/contentsGeoCoder?appid="
                    + SoichaUtil.getYahooApplicationId()
                    + "&query="
                    + URLEncoder.encode(word, "UTF-8"));

            InputStream is = sourceUrl.openStream();
            try {
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(is, "UTF-8");

            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("Address".equals(parser.getName())) {
                        parser.next();
                        // A failed coordinate lookup still adds an element, holding the address
                        // text and null or partial coordinates.
                        resultList.add(getLocationElement(parser.getText()));
                    }
                }
            }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Builds a GEO element for one address; a null address returns at once with no request and
     * null coordinates.
     */
    private static YahooSearchElement getLocationElement(String location) {
        YahooSearchElement element = new YahooSearchElement();
        element.type = YahooSearchElement.ELEMENT_TYPE_GEO;
        element.text = location;
        if (location == null) {
            return element;
        }
        try {
            // The base host can be overridden through a system property; the address is
            // URL-encoded as UTF-8.
            URL  url = new URL(System.getProperty("soicha.geocoding", "http://www.geocoding.jp") + "/api/?v=1.1&q=" +  URLEncoder.encode(element.text, "UTF-8"));
            InputStream is = url.openStream();
            try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");

            for (int geoEventType = parser.next(); geoEventType != XmlPullParser.END_DOCUMENT; geoEventType = parser.next()) {
                if (geoEventType == XmlPullParser.START_TAG) {
                    // If lat or lng appears more than once, the last value read is the one kept.
                    if ("lat".equals(parser.getName())) {
                        parser.next();
                        element.latitude = parser.getText();
                    } else if ("lng".equals(parser.getName())) {
                        parser.next();
                        element.longitude = parser.getText();
                    }
                }
            }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // On an error the element is still returned, with its text and whatever coordinates
            // were read before the failure.
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return element;
    }
}
