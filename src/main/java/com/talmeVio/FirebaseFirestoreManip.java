/*
 * Reads Firestore documents asynchronously and reports the results to a script layer by formatting
 * call strings and passing them to SDKManager.evalString. activityInit stores the static
 * FirebaseFirestore instance that both readers need, so it must run before either of them.
 * Document data is converted to JSON, UTF-8 encoded and Base64 encoded without line breaks so that
 * it fits inside a quoted string argument. The collection reader makes one call per document with
 * a 1-based position and the total, and makes a single (0, 0) call when the collection is empty or
 * the read fails. The single-document reader passes 0 with the data on success and -1 otherwise.
 */
package com.talmeVio;

import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.util.Locale;

import org.json.JSONObject;

public class FirebaseFirestoreManip extends SDKClass
{
    private static final String TAG = FirebaseFirestoreManip.class.getSimpleName();

    /**
     * Static, so the private static readers share the instance assigned in activityInit.
     */
    private static FirebaseFirestore mFirebaseFirestore;

    /**
     * 在activity的onCreat()调用<br>
     * 进行SDK使用前的一些准备操作
     */
    @Override
    public void activityInit(Context ctx)
    {
        mFirebaseFirestore = FirebaseFirestore.getInstance();
    }

    @Override
    public void applicationInit(Application application, boolean isDebug)
    {
    }

    private static void getAllDocument(String collectionPath, final String callback)
    {
        Log.e(TAG, "getAllDocument collectionPath:" + collectionPath + " callback:" + callback);

        // The get runs asynchronously; the script callback is invoked only from the completion
        // listener, never directly from this method.
        mFirebaseFirestore.collection(collectionPath).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
        {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task)
            {
                if (task.isSuccessful())
                {
                    try
                    {
                        int totalCount = task.getResult().size();
                        if (totalCount == 0)
                        {
                            Log.e(TAG, "getAllDocument totalCount == 0");
                            // An empty collection produces the same (0, 0) call as a failure, so
                            // the script side cannot tell the two apart from the arguments.
                            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d);", callback, 0, 0));
                            return;
                        }

                        int offset = 0;
                        for (QueryDocumentSnapshot document : task.getResult())
                        {
                            String json = new JSONObject(document.getData()).toString();
                            Log.e(TAG, "getAllDocument:" + document.getId() + " => " + json);

                            String returnStr = Base64.encodeToString(json.getBytes("utf-8"), Base64.NO_WRAP);
                            // The pre-increment makes positions 1-based. With three documents the
                            // calls carry (1, 3, ...), (2, 3, ...) and (3, 3, ...), so the script
                            // knows it has the last one when the position equals the total.
                            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d, \"%s\", \"%s\");", callback, ++offset, totalCount, document.getId(), returnStr));
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "getAllDocument Exception:" + e);

                        // Calls already made for earlier documents stand; this (0, 0) call follows
                        // them if a later document fails.
                        SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d);", callback, 0, 0));
                    }
                }
                else
                {
                    Log.e(TAG, "getAllDocument Error getting documents.", task.getException());

                    SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d);", callback, 0, 0));
                }
            }
        });
    }

    private static void getDocument(String collectionPath, String document, final String callback)
    {
        Log.e(TAG, "getDocument collectionPath:" + collectionPath + " document:" + document + " callback:" + callback);

        mFirebaseFirestore.collection(collectionPath).document(document).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
        {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task)
            {
                if (task.isSuccessful())
                {
                    final DocumentSnapshot document = task.getResult();
                    // A successful get of a document that does not exist is reported the same way
                    // as a failure, with -1.
                    if (document.exists())
                    {
                        try
                        {
                            String json = new JSONObject(document.getData()).toString();
                            Log.e(TAG, "getDocument:" + document.getId() + " => " + json);

                            String returnStr = Base64.encodeToString(json.getBytes("utf-8"), Base64.NO_WRAP);
                            // For a callback named onDoc the evaluated string has the form
                            // onDoc(0, "...");, where the quoted argument is the encoded JSON.
                            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, \"%s\");", callback, 0, returnStr));
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "getDocument Exception:" + e);

                            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, -1));
                        }
                    }
                    else
                    {
                        Log.e(TAG, "getDocument No such document");

                        SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, -1));
                    }
                }
                else
                {
                    Log.e(TAG, "getDocument get failed with ", task.getException());

                    SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, -1));
                }
            }
        });
    }
}
