package com.galdador.android.acernote.fileobserver;

parcelable ObserverEventInfo;
