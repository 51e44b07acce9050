package android.content;

// The framework's Intent, declared for aidl here as the SDK's framework.aidl would.
parcelable Intent;
