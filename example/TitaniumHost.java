// Does Titanium's part for the TouchTest module at app start: creates the application, calls the
// module's app-creation hook, creates the module, loads its native library and bootstraps it.
// Run after "mvn package" at the repository root (see README.md).
import com.dalnonex.touchtest.TouchtestmoduleBootstrap;
import com.dalnonex.touchtest.TouchtestmoduleModule;

import org.appcelerator.titanium.TiApplication;

public class TitaniumHost
{
    public static void main(String[] args)
    {
        TiApplication app = new TiApplication();
        TouchtestmoduleModule.onAppCreate(app);
        new TouchtestmoduleModule();
        System.loadLibrary("touchtestmodule");
        new TouchtestmoduleBootstrap().bootstrap();
        System.out.println("TouchTest module bootstrapped");
    }
}
