/*
 * A single callback that passes on a name, an email and an image URL.
 */
package eu.selvoza.webtools.interfaces;

public interface ProfileListener {
    void updateProfile(String name, String email, String imageUrl);
}
