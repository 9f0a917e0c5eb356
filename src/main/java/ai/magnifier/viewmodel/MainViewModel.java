package ai.magnifier.viewmodel;

import a.d.b.c_2;

import ai.magnifier.App;
import ai.magnifier.db.AlbumPictureEntity;
import ai.magnifier.repository.AlbumRepository;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

public final class MainViewModel extends AndroidViewModel {
    private AlbumRepository repository;

    /**
     * The application must be App, or the cast throws ClassCastException.
     */
    public MainViewModel(Application application) {
        super(application);
        c_2.c(application, "app");
        this.repository = ((App) application).getRepository();
    }

    /**
     * Bookmarks come from the repository's latest-album query, and records from all albums.
     */
    public final LiveData<AlbumPictureEntity[]> getBookmarks() {
        return this.repository.getLatestAlbum();
    }

    public final LiveData<AlbumPictureEntity[]> getRecords() {
        return this.repository.getAllAlbums();
    }
}
