// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

/** Told about the direct children of the location it was added to. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(FirebaseError error);
}
