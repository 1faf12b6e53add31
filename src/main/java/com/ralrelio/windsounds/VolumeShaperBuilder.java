package com.ralrelio.windsounds;

import android.media.VolumeShaper;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Makes the VolumeShaper configuration builder that LoopedMediaPlayer fills in.
 */
public class VolumeShaperBuilder
{
    /**
     * RequiresApi makes lint flag any call not guarded for API 26 (O), where VolumeShaper first
     * appears.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    static VolumeShaper.Configuration.Builder createConfigurationBuilder()
    {
        return new VolumeShaper.Configuration.Builder();
    }
}
