package com.galdador.android.acernote.fileobserver;

parcelable ObserverInfo;
