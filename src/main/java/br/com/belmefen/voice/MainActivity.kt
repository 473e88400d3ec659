/*
 * Logs into an HTTP JSON API with email and password, keeps the session as cookies, then lists
 * lines, binds a phone number to a line and asks the server to start a call. Button handlers check
 * input on the UI thread, run one blocking request on a background thread, and post status and
 * list changes back through runOnUiThread. Cookies from 2xx replies are merged into a shared map,
 * sent back as one Cookie header, and saved to shared preferences with the base URL and email. A
 * non-empty saved cookie map reopens the dialer screen at launch. The spinner position indexes the
 * lines list, so the two are rebuilt together.
 */
package br.com.belmefen.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * The id is what is sent to the server; the label is only the spinner text built in loadLines.
     */
    private data class LineItem(val id: String, val label: String)

    /**
     * Header keys are never null here, because request drops the null status-line key before
     * building this.
     */
    private data class HttpResult(
        val code: Int,
        val body: String,
        val headers: Map<String, List<String>>
    )

    private lateinit var loginContainer: LinearLayout
    private lateinit var dialerContainer: LinearLayout
    private lateinit var baseUrlInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var lineSpinner: Spinner
    private lateinit var lineNumberInput: EditText
    private lateinit var destinationInput: EditText
    private lateinit var statusText: TextView

    /**
     * Cookie name to value. It is written by applyCookies and clearSession on worker threads and
     * read on the UI thread by persistSession.
     */
    private val cookies = ConcurrentHashMap<String, String>()
    /**
     * Changed only inside runOnUiThread blocks, each time followed by applyLineAdapter, so spinner
     * positions match indexes here.
     */
    private val lines = mutableListOf<LineItem>()
    /**
     * True after restoring a non-empty cookie map or after a 2xx login; false after logout.
     */
    private var authenticated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestRuntimePermissions()

        loginContainer = findViewById(R.id.loginContainer)
        dialerContainer = findViewById(R.id.dialerContainer)
        baseUrlInput = findViewById(R.id.baseUrlInput)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        lineSpinner = findViewById(R.id.lineSpinner)
        lineNumberInput = findViewById(R.id.lineNumberInput)
        destinationInput = findViewById(R.id.destinationInput)
        statusText = findViewById(R.id.statusText)

        val loginButton = findViewById<Button>(R.id.loginButton)
        val bindNumberButton = findViewById<Button>(R.id.bindNumberButton)
        val callButton = findViewById<Button>(R.id.callButton)
        val refreshButton = findViewById<Button>(R.id.refreshButton)
        val logoutButton = findViewById<Button>(R.id.logoutButton)

        // Order matters: restoreSession fills the inputs and sets authenticated before
        // refreshScreenMode picks the visible container. applyLineAdapter shows the placeholder
        // while lines is still empty.
        restoreSession()
        applyLineAdapter()
        refreshScreenMode()

        loginButton.setOnClickListener { performLogin() }
        bindNumberButton.setOnClickListener { bindLineNumber() }
        callButton.setOnClickListener { startCall() }
        refreshButton.setOnClickListener { loadLines() }
        logoutButton.setOnClickListener { performLogout() }

        // A restored session fetches lines at once; the server reply decides whether the saved
        // cookies still work.
        if (authenticated) {
            loadLines()
        }
    }

    /**
     * Asks only for permissions not yet granted. POST_NOTIFICATIONS is added only on API 33 and
     * up, where it exists.
     */
    private fun requestRuntimePermissions() {
        val required = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            required.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val missing = required.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1001)
        }
    }

    /**
     * The cookie string is read as a flat JSON object of name to string, the format persistSession
     * writes. If it fails to parse, the map stays empty and the login screen shows.
     */
    private fun restoreSession() {
        val prefs = getSharedPreferences("belmefen_voice_mobile", MODE_PRIVATE)
        baseUrlInput.setText(prefs.getString("base_url", "https://api.example") ?: "https://api.example")
        emailInput.setText(prefs.getString("email", "") ?: "")

        val cookieJson = prefs.getString("cookies", "{}") ?: "{}"
        try {
            val data = JSONObject(cookieJson)
            val keys = data.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = data.optString(key, "")
                cookies[key] = value
            }
        } catch (_: Exception) {
            // ignore invalid persisted cookies
        }
        authenticated = cookies.isNotEmpty()
    }

    /**
     * Saves the trimmed base URL without its trailing slash. apply() writes in the background, so
     * nothing here waits on disk.
     */
    private fun persistSession() {
        val editor = getSharedPreferences("belmefen_voice_mobile", MODE_PRIVATE).edit()
        editor.putString("base_url", normalizedBaseUrl())
        editor.putString("email", emailInput.text.toString().trim())
        editor.putString("cookies", JSONObject(cookies).toString())
        editor.apply()
    }

    /**
     * Writes an empty cookie object, so the next launch starts logged out; base URL and email are
     * kept.
     */
    private fun clearSession() {
        cookies.clear()
        authenticated = false
        persistSession()
    }

    private fun refreshScreenMode() {
        loginContainer.visibility = if (authenticated) View.GONE else View.VISIBLE
        dialerContainer.visibility = if (authenticated) View.VISIBLE else View.GONE
        setStatus(if (authenticated) "Pronto para discar." else "Faça login.")
    }

    private fun normalizedBaseUrl(): String {
        return baseUrlInput.text.toString().trim().trimEnd('/')
    }

    /**
     * "api/lines" and "/api/lines" both resolve to the base URL plus "/api/lines".
     */
    private fun resolvePath(path: String): String {
        val safePath = if (path.startsWith("/")) path else "/$path"
        return normalizedBaseUrl() + safePath
    }

    /**
     * The email is trimmed and the password is sent as typed. Login sends no Cookie header.
     * authenticated becomes true on any 2xx reply, even one with no Set-Cookie, in which case an
     * empty map is persisted and the next launch shows the login screen.
     */
    private fun performLogin() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (email.isBlank() || password.isBlank()) {
            setStatus("Informe e-mail e senha.")
            return
        }

        setStatus("Entrando...")
        thread {
            try {
                val payload = JSONObject().put("email", email).put("password", password)
                val response = request("POST", "/api/auth/login", payload.toString(), false)
                // Returning here leaves the session untouched.
                if (response.code !in 200..299) {
                    runOnUiThread { setStatus("Falha login: HTTP ${response.code}") }
                    return@thread
                }
                // request has already merged these on 2xx; merging again only rewrites the same
                // pairs.
                applyCookies(response.headers)
                authenticated = true
                persistSession()
                runOnUiThread {
                    refreshScreenMode()
                    loadLines()
                }
            } catch (error: Exception) {
                runOnUiThread { setStatus("Falha login: ${error.message}") }
            }
        }
    }

    /**
     * The local session is cleared in finally, so logout completes even when the server call
     * throws or returns an error.
     */
    private fun performLogout() {
        setStatus("Saindo...")
        thread {
            try {
                request("POST", "/api/auth/logout", "{}", true)
            } catch (_: Exception) {
                // ignore logout error and clear locally
            } finally {
                clearSession()
                runOnUiThread {
                    lines.clear()
                    applyLineAdapter()
                    lineNumberInput.setText("")
                    destinationInput.setText("")
                    refreshScreenMode()
                }
            }
        }
    }

    /**
     * Expects {"lines":[...]}; a missing array gives an empty list. Entries that are not objects
     * or have a blank id are skipped.
     */
    private fun loadLines() {
        if (!authenticated) return
        thread {
            try {
                val response = request("GET", "/api/lines", null, true)
                if (response.code !in 200..299) {
                    runOnUiThread { setStatus("Falha ao carregar linhas: HTTP ${response.code}") }
                    return@thread
                }

                val json = JSONObject(response.body)
                val linesJson = json.optJSONArray("lines") ?: JSONArray()
                val next = mutableListOf<LineItem>()

                for (i in 0 until linesJson.length()) {
                    val item = linesJson.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    val name = item.optString("name", id)
                    val phoneNumber = item.optString("phoneNumber", "")
                    val provider = item.optString("connectorProvider", "local")
                    val instance = item.optString("connectorInstanceName", "-")
                    // For example, name "Main", no provider, instance "a", phone "5511999990000"
                    // gives "Main | local/a | 5511999990000".
                    next.add(LineItem(id, "$name | $provider/$instance | $phoneNumber"))
                }

                runOnUiThread {
                    lines.clear()
                    lines.addAll(next)
                    applyLineAdapter()
                    setStatus("Linhas carregadas: ${lines.size}")
                }
            } catch (error: Exception) {
                runOnUiThread { setStatus("Erro ao carregar linhas: ${error.message}") }
            }
        }
    }

    /**
     * With no lines, the spinner shows the placeholder at position 0, but lines.size is 0, so the
     * range check rejects it.
     */
    private fun bindLineNumber() {
        if (!authenticated) {
            setStatus("Faça login antes.")
            return
        }
        val index = lineSpinner.selectedItemPosition
        if (index < 0 || index >= lines.size) {
            setStatus("Selecione uma linha.")
            return
        }

        val lineId = lines[index].id
        // Keeps only digits: "+55 (11) 98765-4321" becomes "5511987654321" (13 digits). Fewer than
        // 10 digits is rejected.
        val phoneNumber = lineNumberInput.text.toString().replace(Regex("\\D+"), "")
        if (phoneNumber.length < 10) {
            setStatus("Informe o número da linha no formato 55DDDNUMERO.")
            return
        }

        setStatus("Vinculando número...")
        thread {
            try {
                val payload = JSONObject().put("phoneNumber", phoneNumber)
                val response = request("PATCH", "/api/lines/$lineId", payload.toString(), true)
                if (response.code !in 200..299) {
                    runOnUiThread { setStatus("Falha ao vincular: HTTP ${response.code}") }
                    return@thread
                }
                runOnUiThread {
                    setStatus("Número vinculado à linha.")
                    // Reloading refreshes the label so it shows the new number.
                    loadLines()
                }
            } catch (error: Exception) {
                runOnUiThread { setStatus("Erro ao vincular: ${error.message}") }
            }
        }
    }

    private fun startCall() {
        if (!authenticated) {
            setStatus("Faça login antes de ligar.")
            return
        }
        val index = lineSpinner.selectedItemPosition
        if (index < 0 || index >= lines.size) {
            setStatus("Selecione uma linha.")
            return
        }

        // The destination is normalized and checked the same way as in bindLineNumber.
        val destination = destinationInput.text.toString().replace(Regex("\\D+"), "")
        if (destination.length < 10) {
            setStatus("Informe o número de destino no formato 55DDDNUMERO.")
            return
        }

        val lineId = lines[index].id
        setStatus("Disparando ligação...")
        thread {
            try {
                val payload = JSONObject().put("lineId", lineId).put("to", destination)
                val response = request("POST", "/api/calls/start", payload.toString(), true)
                if (response.code !in 200..299) {
                    runOnUiThread {
                        // Adds the server's "error" field, or the raw body, to the HTTP code.
                        setStatus("Falha ao ligar: HTTP ${response.code} ${safeMessage(response.body)}")
                    }
                    return@thread
                }
                runOnUiThread { setStatus("Ligação solicitada com sucesso.") }
            } catch (error: Exception) {
                runOnUiThread { setStatus("Erro ao ligar: ${error.message}") }
            }
        }
    }

    private fun applyLineAdapter() {
        // The placeholder keeps the spinner from being empty; it maps to no index in lines.
        val labels = if (lines.isEmpty()) listOf("Sem linha") else lines.map { it.label }
        lineSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    /**
     * Touches views, so it must run on the UI thread; every background path reaches it through
     * runOnUiThread.
     */
    private fun setStatus(text: String) {
        statusText.text = text
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the "error" field of a JSON body, or the raw body when it is not JSON or has no such
     * field.
     */
    private fun safeMessage(rawBody: String): String {
        return try {
            JSONObject(rawBody).optString("error", rawBody)
        } catch (_: Exception) {
            rawBody
        }
    }

    /**
     * Performs blocking network I/O, so every caller runs it inside thread {}. It waits up to 15 s
     * to connect and 30 s per read. withAuth only controls whether the Cookie header is sent.
     */
    @Throws(IOException::class)
    private fun request(method: String, path: String, body: String?, withAuth: Boolean): HttpResult {
        val url = URL(resolvePath(path))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            doInput = true
            if (withAuth) {
                val cookieHeader = cookieHeader()
                if (cookieHeader.isNotBlank()) {
                    setRequestProperty("Cookie", cookieHeader)
                }
            }
            if (body != null) {
                doOutput = true
            }
        }

        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        if (body != null) {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        val code = conn.responseCode
        // Non-2xx replies are read from errorStream. If that is null, inputStream is used, which
        // may throw an IOException for error codes; callers catch it as a failure.
        val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        val responseBody = readAll(stream)
        // headerFields holds the status line under a null key; it is removed so keys are non-null.
        val headers = conn.headerFields
            .filterKeys { it != null }
            .mapKeys { it.key.orEmpty() }

        // Cookies are merged only from 2xx replies, so failed calls never change the session.
        if (code in 200..299) {
            applyCookies(headers)
        }
        conn.disconnect()
        return HttpResult(code = code, body = responseBody, headers = headers)
    }

    @Throws(IOException::class)
    private fun readAll(input: InputStream?): String {
        if (input == null) return ""
        val sb = StringBuilder()
        // Lines are joined with no separator, so newlines in the body are dropped; JSON parses the
        // same.
        BufferedReader(InputStreamReader(input)).use { reader ->
            reader.lineSequence().forEach(sb::append)
        }
        return sb.toString()
    }

    private fun applyCookies(headers: Map<String, List<String>>) {
        // Matches the header name case-insensitively and handles each Set-Cookie value in turn.
        val values = headers.entries.firstOrNull { it.key.equals("Set-Cookie", true) }?.value ?: return
        for (cookieLine in values) {
            // Only the name=value before the first ';' is kept, so "sid=abc; Path=/" stores sid to
            // abc and ignores attributes such as Path or Expires.
            val nameValue = cookieLine.substringBefore(';').trim()
            val sep = nameValue.indexOf('=')
            if (sep <= 0) continue
            val key = nameValue.substring(0, sep).trim()
            val value = nameValue.substring(sep + 1).trim()
            // An empty name or value is skipped, which leaves any stored value for that name in
            // place.
            if (key.isNotBlank() && value.isNotBlank()) {
                cookies[key] = value
            }
        }
    }

    private fun cookieHeader(): String {
        if (cookies.isEmpty()) return ""
        // For example, {a=1, b=2} gives "a=1; b=2", in the map's iteration order.
        return cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }
}
