package eu.selvoza.webtools.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A container for a list of editable objects representing the source code of a page
 */

public class ParcelableSourceCode implements Parcelable {

    private final List<Editable> sourceCodeParts;

    /**
     * Restores the list written by writeList, using Editable's class loader to resolve the element
     * classes.
     */
    protected ParcelableSourceCode(Parcel in) {

        sourceCodeParts = new ArrayList<>();
        in.readList(sourceCodeParts, Editable.class.getClassLoader());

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
