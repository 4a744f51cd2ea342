package eu.selvoza.webtools.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A container for a list of editable objects representing the source code of a page
 */

public class ParcelableSourceCode implements Parcelable {

    private final List<Editable> sourceCodeParts;

    /**
     * Restores the list written by writeList. The lines come back as plain CharSequences, so each
     * is made an Editable again.
     */
    protected ParcelableSourceCode(Parcel in) {

        sourceCodeParts = new ArrayList<>();
        List<Object> parts = new ArrayList<>();
        in.readList(parts, Editable.class.getClassLoader());
        for (Object part : parts) {
            sourceCodeParts.add(new SpannableStringBuilder((CharSequence) part));
        }

    }

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller show through.
     */
    public ParcelableSourceCode(List<Editable> srcCodeEditableList) {
        this.sourceCodeParts = srcCodeEditableList;
    }

    public List<Editable> getSourceCodeParts() {
        // A read-only view over the same list, not a copy.
        return Collections.unmodifiableList(sourceCodeParts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // write the editable list to parcel
        dest.writeList(sourceCodeParts);
    }

    public static final Creator<ParcelableSourceCode> CREATOR = new Creator<ParcelableSourceCode>() {
        @Override
        public ParcelableSourceCode createFromParcel(Parcel in) {
            return new ParcelableSourceCode(in);
        }

        @Override
        public ParcelableSourceCode[] newArray(int size) {
            return new ParcelableSourceCode[size];
        }
    };
}
