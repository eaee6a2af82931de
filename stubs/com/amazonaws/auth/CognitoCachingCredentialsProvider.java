/*
 * Stand-in for the AWS Mobile SDK's Cognito credentials provider, written for this project only.
 * There is no AWS service here (the app names a placeholder identity pool), so no credentials are
 * ever fetched and nothing is kept.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
