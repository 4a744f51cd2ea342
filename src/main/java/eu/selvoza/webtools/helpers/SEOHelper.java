/*
 * Bundles the Alexa, social and page analysis results for one URL so that they can be passed
 * between Android components as a single Parcelable. The URL constructor builds all three objects,
 * and AlexaData fetches and parses a web page while being built, so that constructor blocks on the
 * network and can throw IOException. The parcel constructor and CREATOR rebuild the object without
 * any network access.
 */
package eu.selvoza.webtools.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import eu.selvoza.webtools.model.AlexaData;
import eu.selvoza.webtools.model.PageAnalysisData;
import eu.selvoza.webtools.model.SocialData;

import java.io.IOException;

public class SEOHelper implements Parcelable {

    private final AlexaData alexaData;
    private final SocialData socialData;
    private final PageAnalysisData pageAnalysisData;

    /**
     * Reads the three objects in the same order that writeToParcel writes them. Changing one order
     * without the other would swap or break fields on unparcelling.
     */
    protected SEOHelper(Parcel in) {
        alexaData = in.readParcelable(AlexaData.class.getClassLoader());
        socialData = in.readParcelable(SocialData.class.getClassLoader());
        pageAnalysisData = in.readParcelable(PageAnalysisData.class.getClassLoader());
    }

    public SEOHelper(String url) throws IOException {

        // Built one after another, so if any of them throws IOException the constructor fails and
        // no object is returned.
        alexaData = new AlexaData(url);
        socialData = new SocialData(url);
        pageAnalysisData = new PageAnalysisData(url);
    }

    public AlexaData getAlexaData() {
        return alexaData;
    }

    public PageAnalysisData getPageAnalysisData() {
        return pageAnalysisData;
    }

    public SocialData getSocialData() {
        return socialData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(alexaData, flags);
        dest.writeParcelable(socialData, flags);
        dest.writeParcelable(pageAnalysisData, flags);
    }

    /**
     * read and createArray only back the two methods that Parcelable.Creator requires.
     */
    public static final Parcelable.Creator<SEOHelper> CREATOR = new Parcelable.Creator<SEOHelper>() {
        public SEOHelper read(Parcel parcel) {
            return new SEOHelper(parcel);
        }

        public SEOHelper[] createArray(int itemCount) {
            return new SEOHelper[itemCount];
        }

        @Override
        public SEOHelper createFromParcel(final Parcel parcel) {
            return read(parcel);
        }

        @Override
        public SEOHelper[] newArray(final int itemCount) {
            return createArray(itemCount);
        }
    };
}
