/*
 * Holds request and response headers as four parallel string lists that are shown as name and
 * value rows. Each set method first adds a heading row with an empty value, then one row per
 * header value, so index i of a names list pairs with index i of its values list. Nothing is ever
 * cleared, so calling a set method again adds another section. writeToParcel and the Parcel
 * constructor handle the four lists in the same order.
 */
package eu.selvoza.webtools.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pojo for request and response header names and values.
 */

public class URLHeaderData implements Parcelable {

    private List<String> requestHeaderNames;
    private List<String> requestHeaderValues;
    private List<String> responseHeaderNames;
    private List<String> responseHeaderValues;

    public URLHeaderData() {
        requestHeaderNames = new ArrayList<>();
        requestHeaderValues = new ArrayList<>();
        responseHeaderNames = new ArrayList<>();
        responseHeaderValues = new ArrayList<>();
    }

    /**
     * Reads the lists in the order writeToParcel writes them: request names, request values,
     * response names, response values.
     */
    protected URLHeaderData(Parcel in) {
        requestHeaderNames = in.createStringArrayList();
        requestHeaderValues = in.createStringArrayList();
        responseHeaderNames = in.createStringArrayList();
        responseHeaderValues = in.createStringArrayList();
    }

    /**
     * The getters return read-only views; only the set methods change the lists.
     */
    public List<String> getRequestHeaderNames() {
        return Collections.unmodifiableList(requestHeaderNames);
    }

    /**
     * headers must not be null, because isEmpty is called on it. An empty map adds the heading
     * plus a user-agent row from AppUtils.getUserAgent. A header with three values adds three rows
     * with the same name, and null keys are skipped.
     */
    public void setRequestProperties(Map<String, List<String>> headers, Context context) {
        requestHeaderNames.add(context.getString(R.string.alert_title_request_headers));
        requestHeaderValues.add("");
        if (headers.isEmpty()) {
            // if no headers option set then use default user agent header
            requestHeaderNames.add(context.getString(R.string.alert_title_user_agent));
            requestHeaderValues.add(AppUtils.getUserAgent(context));
        }
        for (String key : headers.keySet()) {
            if (key != null) {
                List<String> headerList = headers.get(key);
                for (String value : headerList) {
                    requestHeaderNames.add(key);
                    requestHeaderValues.add(value);
                }
            }
        }
    }

    public List<String> getRequestHeaderValues() {
        return Collections.unmodifiableList(requestHeaderValues);
    }

    /**
     * A null map adds only the heading row. Values stored under a null key are listed under the
     * status title string instead of a header name.
     */
    public void setHeaders(Map<String, List<String>> headers, Context context) {
        responseHeaderNames.add(context.getString(R.string.alert_title_response_headers));
        responseHeaderValues.add("");

        if (headers != null) {
            for (String key : headers.keySet()) {
                List<String> headerList = headers.get(key);
                for (String value : headerList) {

                    if (key != null) {
                        responseHeaderNames.add(key);
                        responseHeaderValues.add(value);
                    } else {
                        responseHeaderNames.add(context.getString(R.string.alert_title_status));
                        responseHeaderValues.add(value);
                    }
                }
            }
        }
    }

    public List<String> getResponseHeaderNames() {
        return Collections.unmodifiableList(responseHeaderNames);
    }

    public List<String> getResponseHeaderValues() {
        return Collections.unmodifiableList(responseHeaderValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four lists in the fixed order the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(requestHeaderNames);
        dest.writeStringList(requestHeaderValues);
        dest.writeStringList(responseHeaderNames);
        dest.writeStringList(responseHeaderValues);
    }

    public static final Creator<URLHeaderData> CREATOR = new Creator<URLHeaderData>() {
        @Override
        public URLHeaderData createFromParcel(Parcel in) {
            return new URLHeaderData(in);
        }

        @Override
        public URLHeaderData[] newArray(int size) {
            return new URLHeaderData[size];
        }
    };
}
