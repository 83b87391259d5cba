package com.lorlavo.crystobol;

public final class BuildConfig {
}
