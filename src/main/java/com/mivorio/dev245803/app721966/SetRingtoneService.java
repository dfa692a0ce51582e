package com.mivorio.dev245803.app721966;
// TEMP STUB
public class SetRingtoneService {}
