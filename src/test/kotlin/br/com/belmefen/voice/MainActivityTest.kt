package br.com.belmefen.voice

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import voiceapi.VoiceApiStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private const val EMAIL = "ana@belmefen.com.br"
        private const val PASSWORD = "s3nha"

        init {
            // The JVM's HTTP handler refuses PATCH; Android's, in android-all, sends it as a device does.
            URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
        }
    }

    private lateinit var stub: VoiceApiStub

    @Before
    fun startStub() {
        stub = VoiceApiStub(0, EMAIL, PASSWORD)
    }

    @After
    fun stopStub() {
        stub.stop()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.spinnerLabels(): List<String> {
        val adapter = findViewById<Spinner>(R.id.lineSpinner).adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    /** Lets the worker threads' runOnUiThread results run until [done] holds, or 10 s pass. */
    private fun MainActivity.awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun MainActivity.awaitStatus(expected: String) {
        awaitUntil { text(R.id.statusText) == expected }
        assertEquals(expected, text(R.id.statusText))
    }

    private fun MainActivity.logIn(password: String = PASSWORD) {
        type(R.id.baseUrlInput, "http://127.0.0.1:${stub.port()}/")
        type(R.id.emailInput, EMAIL)
        type(R.id.passwordInput, password)
        click(R.id.loginButton)
    }

    private fun loggedIn() = launch().apply {
        logIn()
        awaitStatus("Linhas carregadas: 2")
    }

    @Test
    fun freshInstallOpensOnLoginScreenAndAsksForPermissions() {
        val activity = launch()

        assertTrue(activity.shown(R.id.loginContainer))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialerContainer).visibility)
        assertEquals("Faça login.", activity.text(R.id.statusText))
        assertEquals("https://api.example", activity.text(R.id.baseUrlInput))
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun loginShowsDialerWithTheAccountsLines() {
        val activity = loggedIn()

        assertTrue(activity.shown(R.id.dialerContainer))
        assertTrue(!activity.shown(R.id.loginContainer))
        assertEquals(
            listOf("Principal | sip/sip-01 | 5511912345678", "Suporte | local/- | "),
            activity.spinnerLabels()
        )
    }

    @Test
    fun refreshShowsTheLinesAsTheyAreNow() {
        val activity = loggedIn()
        stub.lines["line-3"] = VoiceApiStub.Line("line-3", "Vendas", "5511955556666", "sip", "sip-02")

        activity.click(R.id.refreshButton)

        activity.awaitStatus("Linhas carregadas: 3")
        assertEquals("Vendas | sip/sip-02 | 5511955556666", activity.spinnerLabels()[2])
    }

    @Test
    fun bindNumberStoresTheDigitsOnTheSelectedLine() {
        val activity = loggedIn()
        activity.findViewById<Spinner>(R.id.lineSpinner).setSelection(1)
        activity.type(R.id.lineNumberInput, "+55 (11) 98765-4321")

        activity.click(R.id.bindNumberButton)

        activity.awaitUntil { activity.spinnerLabels()[1] == "Suporte | local/- | 5511987654321" }
        assertEquals("Suporte | local/- | 5511987654321", activity.spinnerLabels()[1])
        assertEquals("5511987654321", stub.lines["line-2"]!!.phoneNumber)
        assertTrue(ShadowToast.showedToast("Número vinculado à linha."))
    }

    @Test
    fun startCallAsksTheServerForTheCall() {
        val activity = loggedIn()
        activity.type(R.id.destinationInput, "+55 (21) 99876-5432")

        activity.click(R.id.callButton)

        activity.awaitStatus("Ligação solicitada com sucesso.")
        assertEquals(listOf(mapOf("lineId" to "line-1", "to" to "5521998765432")), stub.calls)
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheScreen() {
        val activity = loggedIn()
        activity.type(R.id.lineNumberInput, "5511987654321")
        activity.type(R.id.destinationInput, "5521998765432")

        activity.click(R.id.logoutButton)

        activity.awaitStatus("Faça login.")
        assertTrue(stub.sessions.isEmpty())
        assertTrue(activity.shown(R.id.loginContainer))
        assertEquals("", activity.text(R.id.lineNumberInput))
        assertEquals("", activity.text(R.id.destinationInput))
        assertEquals(listOf("Sem linha"), activity.spinnerLabels())
    }

    @Test
    fun sessionIsKeptAcrossLaunchesUntilLogout() {
        loggedIn()

        val relaunched = launch()
        assertTrue(relaunched.shown(R.id.dialerContainer))
        relaunched.awaitStatus("Linhas carregadas: 2")
        relaunched.click(R.id.logoutButton)
        relaunched.awaitStatus("Faça login.")

        val afterLogout = launch()
        assertTrue(afterLogout.shown(R.id.loginContainer))
        assertEquals("http://127.0.0.1:${stub.port()}", afterLogout.text(R.id.baseUrlInput))
        assertEquals(EMAIL, afterLogout.text(R.id.emailInput))
    }

    @Test
    fun invalidInputShowsItsMessageAndSendsNothing() {
        val activity = launch()
        activity.logIn(password = "")
        activity.awaitStatus("Informe e-mail e senha.")
        assertTrue(stub.requests.isEmpty())

        activity.logIn()
        activity.awaitStatus("Linhas carregadas: 2")
        val sent = stub.requests.toList()
        activity.type(R.id.lineNumberInput, "11 9876-543")
        activity.click(R.id.bindNumberButton)
        assertEquals("Informe o número da linha no formato 55DDDNUMERO.", activity.text(R.id.statusText))
        activity.type(R.id.destinationInput, "21 9987-654")
        activity.click(R.id.callButton)
        assertEquals("Informe o número de destino no formato 55DDDNUMERO.", activity.text(R.id.statusText))

        stub.lines.clear()
        activity.click(R.id.refreshButton)
        activity.awaitStatus("Linhas carregadas: 0")
        activity.type(R.id.lineNumberInput, "5511987654321")
        activity.click(R.id.bindNumberButton)
        assertEquals("Selecione uma linha.", activity.text(R.id.statusText))
        assertEquals(sent + "GET /api/lines", stub.requests.toList())
    }

    @Test
    fun serverErrorsShowTheirHttpStatus() {
        val activity = launch()
        activity.logIn(password = "errada")
        activity.awaitStatus("Falha login: HTTP 401")
        assertTrue(activity.shown(R.id.loginContainer))

        activity.logIn()
        activity.awaitStatus("Linhas carregadas: 2")
        activity.findViewById<Spinner>(R.id.lineSpinner).setSelection(1)
        activity.type(R.id.destinationInput, "5521998765432")
        activity.click(R.id.callButton)
        activity.awaitStatus("Falha ao ligar: HTTP 400 Linha sem número vinculado")

        stub.lines.remove("line-2")
        activity.type(R.id.lineNumberInput, "5511987654321")
        activity.click(R.id.bindNumberButton)
        activity.awaitStatus("Falha ao vincular: HTTP 404")

        stub.sessions.clear()
        activity.click(R.id.refreshButton)
        activity.awaitStatus("Falha ao carregar linhas: HTTP 401")
        assertTrue(stub.calls.isEmpty())
    }
}
