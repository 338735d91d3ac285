/*
 * Builds the app's object graph from four modules and provides member injection for eight types.
 * The Builder requires an AppModule and defaults the other modules; build then runs initialize.
 * initialize wraps each factory in a DoubleCheck, so every provider creates its object once and
 * returns that same instance afterwards. Providers are created in dependency order, since each
 * factory receives the provider fields assigned before it. The inject methods only delegate to the
 * MembersInjector prepared for their type, so all injected classes share the same single
 * instances, for example one AppPreferences.
 */
package com.talnoria.ahd.material.component;

import android.app.Application;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import android.content.SharedPreferences;

import com.talnoria.ahd.material.di.ApplicationFactory;
import com.talnoria.ahd.material.di.AppModule;
import com.talnoria.ahd.material.di.BackgroundTaskFactory;
import com.talnoria.ahd.material.di.EventBusFactory;
import com.talnoria.ahd.material.di.NetworkModule;
import com.talnoria.ahd.material.di.PreferencesModule;
import com.talnoria.ahd.material.di.RemoteRepositoryFactory;
import com.talnoria.ahd.material.di.RepositoryFactory;
import com.talnoria.ahd.material.di.RepositoryModule;
import com.talnoria.ahd.material.di.SettingsFactory;
import com.talnoria.ahd.material.di.SharedPreferencesFactory;
import com.talnoria.ahd.material.di.SslSocketFactoryFactory;
import com.talnoria.ahd.material.di.StorageFactory;
import com.talnoria.ahd.material.di.SyncServiceFactory;
import com.talnoria.ahd.material.di.SyncWorkerFactory;
import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.controller.MainActivityMembersInjector;
import com.talnoria.ahd.material.controller.ManualEntryFragment;
import com.talnoria.ahd.material.controller.ManualEntryFragment_MembersInjector;
import com.talnoria.ahd.material.fhir.FhirUploader;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.observation.PersonResolver;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.oilbath.AdvancedPreferencesFragment;
import com.talnoria.oilbath.AdvancedPreferencesMembersInjector;
import com.talnoria.oilbath.ApsManager;
import com.talnoria.oilbath.BluetoothPanService;
import com.talnoria.oilbath.ConnectToBTDevice;
import com.talnoria.oilbath.ConnectToBtMembersInjector;
import com.talnoria.oilbath.HdataSender;
import com.talnoria.oilbath.MeasurementLogActivity;
import com.talnoria.oilbath.MeasurementLogActivityMembersInjector;
import com.talnoria.oilbath.PanServiceMembersInjector;
import com.talnoria.oilbath.SelectOptions;
import com.talnoria.oilbath.SelectOptionsMembersInjector;
import com.talnoria.oilbath.SpecializationsActivity;
import com.talnoria.oilbath.SpecializationsActivityMembersInjector;
import com.talnoria.oilbath.WanSenderThread;

import javax.net.ssl.SSLSocketFactory;

public final class MaterialComponentImpl implements MaterialComponent {
  /**
   * The Application from AppModule; the SharedPreferences and AppPreferences factories and most
   * network factories take it.
   */
  private Provider<Application> applicationProvider;
  
  private Provider<SharedPreferences> sharedPreferencesProvider;
  
  private MembersInjector<MainActivity> mainActivityInjector;
  
  private Provider<AppPreferences> preferencesProvider;
  
  /**
   * Supplies the single WanSenderThread, built from the application and AppPreferences.
   */
  private Provider<WanSenderThread> bluetoothPanServiceProvider;
  
  /**
   * Supplies the one OAuthTokenClient instance, which is passed to the HdataSender, ApsManager and
   * FhirUploader factories.
   */
  private Provider<OAuthTokenClient> fileCryptoProvider;
  
  /**
   * Supplies the ServerDiscovery instance shared by the HdataSender and ApsManager factories.
   */
  private Provider<ServerDiscovery> samlTokenProvider;
  
  private Provider<HdataSender> measurementServiceProvider;
  
  /**
   * Supplies the ApsManager. Its factory is given the HdataSender provider, so it obtains the same
   * sender that BluetoothPanService is injected with.
   */
  private Provider<ApsManager> connectionServiceProvider;
  
  private Provider<SSLSocketFactory> sslSocketFactoryProvider;
  
  /**
   * Supplies the FhirUploader, which also needs the SSL socket factory built from the application.
   */
  private Provider<FhirUploader> realmProvider;
  
  private MembersInjector<BluetoothPanService> bluetoothPanServiceInjector;
  
  private MembersInjector<AdvancedPreferencesFragment> advancedPreferencesInjector;
  
  private MembersInjector<SelectOptions> selectOptionsInjector;
  
  private MembersInjector<ConnectToBTDevice> connectToBTDeviceInjector;
  
  private MembersInjector<MeasurementLogActivity> measurementLogInjector;
  
  private MembersInjector<SpecializationsActivity> specializationsInjector;
  
  /**
   * Supplies the PersonResolver from the RepositoryModule; only the ManualEntryFragment injector
   * uses it.
   */
  private Provider<PersonResolver> settingsProvider;
  
  private MembersInjector<ManualEntryFragment> controllerInjector;
  
  /**
   * Only reachable through Builder.build, which has already ensured that every module field is
   * non-null.
   */
  private MaterialComponentImpl(Builder builder) {
    assert builder != null;
    initialize(builder);
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  /**
   * Order matters: each create call reads provider fields assigned earlier in this method, so
   * moving a line above the one that assigns its dependency would pass null into the factory. For
   * example, the ApsManager provider needs the HdataSender provider, which in turn needs the token
   * client and ServerDiscovery providers.
   */
  private void initialize(final Builder builder) {
    this.applicationProvider = DoubleCheck.provider(ApplicationFactory.create(builder.appModule));
    this.sharedPreferencesProvider = DoubleCheck.provider(SharedPreferencesFactory.create(builder.storageModule, this.applicationProvider));
    this.mainActivityInjector = MainActivityMembersInjector.create(this.sharedPreferencesProvider);
    // One AppPreferences for the whole graph; every injector below that takes preferencesProvider
    // gets this same object.
    this.preferencesProvider = DoubleCheck.provider(SettingsFactory.create(builder.storageModule, this.sharedPreferencesProvider, this.applicationProvider));
    this.bluetoothPanServiceProvider = DoubleCheck.provider(BackgroundTaskFactory.create(builder.networkModule, this.applicationProvider, this.preferencesProvider));
    // One token client for the whole app, so the APS session uses the token that the hData
    // sender's initialization fetched.
    this.fileCryptoProvider = DoubleCheck.provider(EventBusFactory.create(builder.networkModule));
    this.samlTokenProvider = DoubleCheck.provider(StorageFactory.create(builder.networkModule, this.applicationProvider));
    // Depends on the token client and ServerDiscovery providers, so both are assigned first.
    this.measurementServiceProvider = DoubleCheck.provider(
        SyncWorkerFactory.create(builder.networkModule, this.applicationProvider, this.fileCryptoProvider, this.samlTokenProvider, this.preferencesProvider));
    this.connectionServiceProvider = DoubleCheck.provider(
        SyncServiceFactory.create(builder.networkModule, this.applicationProvider, this.samlTokenProvider, this.fileCryptoProvider, this.measurementServiceProvider, this.preferencesProvider));
    this.sslSocketFactoryProvider = DoubleCheck.provider(SslSocketFactoryFactory.create(builder.networkModule, this.applicationProvider));
    this.realmProvider = DoubleCheck.provider(
        RemoteRepositoryFactory.create(builder.networkModule, this.preferencesProvider, this.fileCryptoProvider, this.sslSocketFactoryProvider, this.applicationProvider));
    // BluetoothPanService is the only class injected with the WanSenderThread, HdataSender,
    // ApsManager and FhirUploader, plus both preference providers.
    this.bluetoothPanServiceInjector = PanServiceMembersInjector.create(this.preferencesProvider, this.sharedPreferencesProvider, this.bluetoothPanServiceProvider, 
        this.measurementServiceProvider, this.connectionServiceProvider, this.realmProvider);
    // These five injectors fill only AppPreferences.
    this.advancedPreferencesInjector = AdvancedPreferencesMembersInjector.create(this.preferencesProvider);
    this.selectOptionsInjector = SelectOptionsMembersInjector.create(this.preferencesProvider);
    this.connectToBTDeviceInjector = ConnectToBtMembersInjector.create(this.preferencesProvider);
    this.measurementLogInjector = MeasurementLogActivityMembersInjector.create(this.preferencesProvider);
    this.specializationsInjector = SpecializationsActivityMembersInjector.create(this.preferencesProvider);
    // Only the ManualEntryFragment injector on the next line needs it, so it must stay above that
    // line.
    this.settingsProvider = DoubleCheck.provider(RepositoryFactory.create(builder.cryptoModule, this.applicationProvider));
    this.controllerInjector = ManualEntryFragment_MembersInjector.create(this.preferencesProvider, this.settingsProvider);
  }
  
  @Override
  public void injectMainActivity(MainActivity mainActivity) {
    // MainActivity receives only the raw SharedPreferences, not AppPreferences.
    this.mainActivityInjector.injectMembers(mainActivity);
  }
  
  @Override
  public void injectController(ManualEntryFragment controller) {
    this.controllerInjector.injectMembers(controller);
  }
  
  @Override
  public void injectBluetoothPanService(BluetoothPanService bluetoothPanService) {
    this.bluetoothPanServiceInjector.injectMembers(bluetoothPanService);
  }
  
  @Override
  public void injectConnectToBTDevice(ConnectToBTDevice connectToBTDevice) {
    this.connectToBTDeviceInjector.injectMembers(connectToBTDevice);
  }
  
  @Override
  public void injectMeasurementLogActivity(MeasurementLogActivity measurementLogActivity) {
    this.measurementLogInjector.injectMembers(measurementLogActivity);
  }
  
  @Override
  public void injectSelectOptions(SelectOptions selectOptions) {
    this.selectOptionsInjector.injectMembers(selectOptions);
  }
  
  @Override
  public void injectSpecializationsActivity(SpecializationsActivity specializationsActivity) {
    this.specializationsInjector.injectMembers(specializationsActivity);
  }
  
  @Override
  public void injectAdvancedPreferencesFragment(AdvancedPreferencesFragment fragment) {
    this.advancedPreferencesInjector.injectMembers(fragment);
  }
  
  /**
   * Its constructor is private, so builder() is the only way to obtain one, and only the AppModule
   * can be supplied.
   */
  public static final class Builder {
    private AppModule appModule;
    
    private PreferencesModule storageModule;
    
    private NetworkModule networkModule;
    
    private RepositoryModule cryptoModule;
    
    private Builder() {}
    
    /**
     * checkNotNull rejects null here with a NullPointerException, so the null check in build only
     * catches a builder on which this was never called.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
    
    /**
     * Fails with IllegalStateException when no AppModule was given. The other three modules have
     * no setter, so they are always created here with their no-argument constructors.
     */
    public MaterialComponent build() {
      if (this.appModule == null)
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set"); 
      if (this.storageModule == null)
        this.storageModule = new PreferencesModule(); 
      if (this.networkModule == null)
        this.networkModule = new NetworkModule(); 
      if (this.cryptoModule == null)
        this.cryptoModule = new RepositoryModule(); 
      return new MaterialComponentImpl(this);
    }
  }
}
