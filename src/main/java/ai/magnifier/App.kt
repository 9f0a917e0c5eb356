/*
 * Sets up process-wide state when the application starts and hands out one shared database and one
 * shared repository. onCreate first stores the application as the global context. It then compares
 * the first signing certificate with an embedded value and reports any mismatch, sets the API base
 * address, loads a native library and calls v, and finally reports the launch. getRepository
 * builds on getDatabase, so both are created lazily on first request and reused afterwards for the
 * life of the application object.
 */
package ai.magnifier

import ai.magnifier.analytics.Analytics
import ai.magnifier.db.AlbumDatabase
import ai.magnifier.repository.DataRepository
import ai.magnifier.ui.MagnifierUtils
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.room.Room
import net.http.Api

class App : Application()
{
    companion object
    {
    }


    external fun v( context : Context)


    override fun onCreate()
    {
        super.onCreate()
        // Stored first, before any of the reporting calls below run.
        Globals.context = this

        val packageInfo=packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_SIGNATURES)

        // Only the first certificate is compared; a null or empty array skips the comparison, so
        // no report is sent in that case.
        val signatures= packageInfo. signatures
        // Report when the app is not signed with the expected certificate
        if (signatures!=null&&signatures.isNotEmpty()&&
            signatures[0].toCharsString()!="308203773082025fa003020102020418af4bc0300d06092a864886f70d01010b0500306c3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307556e6b6e6f776e3110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e301e170d3138313232393133323735385a170d3436303531363133323735385a306c3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307556e6b6e6f776e3110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30820122300d06092a864886f70d01010105000382010f003082010a0282010100a7a983e363b67fd13ade21ead1d87c4de2fa3c56bec677e8ef7c5b684d1a460829e6adcdb582f89124659063bb5dacf71ce8e4432b0918f05c69f60c48ed85d78299327cf91cc71cdb871624426fdb6a3004312b14b8055c0463931ed3f4e6925e8c07be8ecd8ac273c3f46c89640db367baed280cba2f0c7a5fed43574b3b5bc8fa40bab4ffd5bbb3370a373c46e6e7cfdf804efb9df308cb517b018016fbaf20e249580465cdb118d82201fb2088abb829d5724f2b127d27e817b723f4a3de621d1718eaaf0bb1a502de24f5e28946576c57c09e948fce62ef05c7e88ee634c0cba6b54c0db2b0fa073db136871909b0d659a139a568f9b8e93e8942a03b570203010001a321301f301d0603551d0e041604140d9a528df27601aece9848a6e1de50e002f0d225300d06092a864886f70d01010b0500038201010069cf650fe75c1bc8b53a1a1fe43b6adb51559df354e487fd90fd54ed8a232687a54a701a8922f847eb7d9f6afdfe96b0fba4a66f3cb5a97a9095fcc0087843e2da653d9bb157dcb38c4396336a5045f2900f0427414ea308b55fcd3380e0dc3c34ac5c5e49db552d9dc0f7584c3604b77da9ce1f7d417c7c72895d8112e8c0dc5a87e2c9a121f7fe552196647cfd523a939719fd529b42e4b778b947f64292cd4746c9aba97882c734b603c12e401b4bf9e50174034619ccc657ad54469ef210bacdb9b1d151164ea60f3adec00d64790e3cc9941068590e62bdc6a115ad02ca69e2e2a75e5158859f321d1a08f9cd76dd801b458b963982225caccd2addb721"
            )
        {
            // A mismatch is logged and reported under the same code but does not stop startup;
            // every later step still runs.
            MagnifierUtils.instance.logMessage("App","E0")
            Analytics.companion.sendException(this, "E0")

        }

        Api.baseUrl = "http://203.0.113.10/index.php/AM/Server/"


        // Catching Error rather than Exception covers a failed library load such as
        // UnsatisfiedLinkError; if loading throws, v is never called, the error text is reported
        // and startup carries on.
        try
        {
            System.loadLibrary("N")
            v(this)
        }
        catch (e:Error)
        {
            Analytics.companion.sendException(this,e.toString())
        }

        // Reached whether or not the native step succeeded.
        Analytics.companion.sendLaunch()
    }

    private var database:AlbumDatabase ?= null

    fun getDatabase():AlbumDatabase
    {
        // The first call builds the Room database stored as my_db; every later call returns that
        // same instance.
        if(database == null)
        {
            database = Room.databaseBuilder(
                    this,
                    AlbumDatabase::class.java,
                    "my_db")
                    .build()
        }
        return database as AlbumDatabase
    }

    private var repository:DataRepository ?= null

    fun getRepository(): DataRepository
    {
        // Going through getDatabase means the first repository request also creates the database
        // if it does not exist yet.
        if(repository == null)
        {
            repository = DataRepository(getDatabase())
        }
        return repository as DataRepository
    }


}
