/*
 * Walks every int field of R's nested classes and checks that the app's Resources name each id
 * with the same type and field, comparing both as com.caldatia.app:type/name strings.
 */
package com.caldatia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The committed R.java must agree with what aapt linked into target/resources.ap_ (pinned by public.xml). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until NisaMedApplication compiles
class RIdsTest {
    @Test fun everyCommittedIdResolvesToItsName() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Array fields are skipped; only single ids are compared.
                if (field.type != Int::class.javaPrimitiveType) continue
                val id = field.getInt(null)
                // getResourceName gives package:type/entry; the package is replaced by the app's
                // and dots become underscores, as R spells an entry named A.B as A_B.
                assertEquals(
                    "R.${type.simpleName}.${field.name}",
                    "com.caldatia.app:${type.simpleName}/${field.name}",
                    "com.caldatia.app:" + res.getResourceName(id).substringAfter(':').replace('.', '_'),
                )
                checked++
            }
        }
        // A floor on the count, so an R that reflects few or no ids fails instead of passing with
        // nothing checked.
        assertTrue(checked >= 141)
    }
}
