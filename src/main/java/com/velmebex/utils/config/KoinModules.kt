package com.velmebex.utils.config

import android.content.Context
import com.velmebex.activities.utils.viewModel.AuthorizationProvider
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.MixPanelService
import com.velmebex.services.NotificationService
import com.velmebex.services.SafeZoneOperationService
import com.velmebex.services.UserOperationService
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

val useCasesModule = module {
    single { UserOperationService() }
    single { DeviceOperationService() }
    single { SafeZoneOperationService() }
}


val provider = module {
    // androidContext() fails unless Koin was started with an Android context.
    single { AuthorizationProvider(androidContext()) }
    single { NotificationService() }
    single { MixPanelService(androidContext()) }
}
val networkingModule = module {
    single<Retrofit> { NetworkConnectionManager.createRetrofitInstance() }
    // A second Retrofit binding needs a qualifier; only lookups naming "ack" get it, while plain
    // Retrofit lookups get the one above.
    single<Retrofit>(named("ack")) { NetworkConnectionManager.createRetrofitInstanceForAck() }
}

/**
 * Starts Koin for whichever part of the app runs first: MainActivity, or the push service in a
 * process where MainActivity never ran.
 */
fun startAppKoin(context: Context) {
    // startKoin runs only when no app is stored, so a recreated activity or a later part does not
    // start Koin a second time.
    if (KoinApplicationGlobalContext.getOrNull() == null)
        KoinApplicationGlobalContext.start(startKoin {
            androidContext(context)
            modules(listOf(useCasesModule, provider, networkingModule))
        })
}
