/*
 * Gets the DataRepository from the App application object when constructed and exposes its album
 * data to observers as LiveData arrays of AlbumPictureEntity. The application must be an App
 * instance, or the cast throws ClassCastException.
 */
package ai.magnifier.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import ai.magnifier.App;
import ai.magnifier.db.AlbumPictureEntity;
import ai.magnifier.repository.DataRepository;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

public final class MainViewModel extends AndroidViewModel {
    private DataRepository repository;

    public MainViewModel(Application application) {
        super(application);
        Intrinsics.checkParameterIsNotNull(application, "app");
        this.repository = ((App) application).getRepository();
    }

    /**
     * The latest album entry comes from the repository's latest-album query, and records from all
     * albums.
     */
    public final LiveData<AlbumPictureEntity[]> getLatestAlbum() {
        return this.repository.getLatestAlbum();
    }

    public final LiveData<AlbumPictureEntity[]> getRecords() {
        return this.repository.getAllAlbums();
    }
}
