/*
 * Plays one video on this device in a VideoView that fills the window, taking the title and the
 * address from the starting intent's extras.
 */
package com.sydetia.enfre;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

// 크롬캐스트 재생 화면: 캐스트 기기 없이 이 기기의 VideoView 로 재생한다
public class CastPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("CROME_CAST_MOVIE_TITLE"));

        // Because the VideoView is built in code and made the whole content view, no layout
        // resource is needed.
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("CROME_CAST_MOVIE_URL")));
        videoView.start();
    }
}
