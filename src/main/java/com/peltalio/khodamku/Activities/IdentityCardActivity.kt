/*
 * Shows an identity card filled from five string extras on the launching intent, and lets the user
 * save the card as a PNG and share it. onCreate asks for the external-storage write permission,
 * then reads the extras and passes them to IdentityCardScreen, which wraps IdentityCard.
 * IdentityCard records the card's measured pixel size in screenSize. Its button hands the host
 * view and that size to drawScreenToBitmap, and then hands the result to saveBitmapAsPNG, which
 * writes the file under app storage and opens a share chooser through a FileProvider URI. The
 * extra keys written by newIntent must match the ones onCreate reads.
 */
package com.peltalio.khodamku.Activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.ImageLoader
import coil.request.ImageRequest
import com.peltalio.khodamku.ui.theme.KhodamkuTheme
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * The activity keeps no card data of its own: each composition of the setContent block reads the
 * values again from the launching intent.
 */
class IdentityCardActivity : ComponentActivity() {

    // Registering the permission request
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            // The result is ignored
        }

    /**
     * The permission request is started before setContent and its result is ignored, so the card
     * is shown whether or not the user grants it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if permission is granted
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // If permission is not granted, check if we should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // For simplicity, directly request the permission
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                // No explanation needed, request the permission directly
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        setContent {
            KhodamkuTheme(true) {
                // Retrieve the card details from intent extras
                val khodamName = intent.getStringExtra("name") ?: ""
                // A missing extra becomes an empty string, so the card shows a blank field instead
                // of failing.
                val khodamImageUrl = intent.getStringExtra("imageUrl") ?: ""
                // These keys must stay in step with newIntent. The khodam name is stored under
                // "name", while the user's name is under "userName".
                val userName = intent.getStringExtra("userName") ?: ""
                val khodamRarity = intent.getStringExtra("rarity") ?: ""
                val khodamDescription = intent.getStringExtra("description") ?: ""
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The arguments are positional and the user name comes first, so swapping any
                    // two of them would put values under the wrong labels on the card.
                    IdentityCardScreen(userName, khodamName, khodamImageUrl, khodamRarity, khodamDescription)
                }
            }
        }
    }

    /**
     * newIntent is the counterpart of onCreate: each parameter goes under the key that onCreate
     * reads back.
     */
    companion object {
        // Helper function to create an intent with extras
        fun newIntent(
            context: Context,
            userName: String,
            khodamName: String,
            khodamImageUrl: String,
            khodamRarity: String,
            khodamDescription: String
        ): Intent {
            return Intent(context, IdentityCardActivity::class.java).apply {
                putExtra("userName", userName)
                putExtra("name", khodamName)
                putExtra("imageUrl", khodamImageUrl)
                putExtra("rarity", khodamRarity)
                putExtra("description", khodamDescription)
            }
        }
    }
}

/**
 * Fills all the space it is given and records and logs its pixel size on every layout pass. The
 * card capture uses the size measured inside IdentityCard, not this one.
 */
@Composable
fun IdentityCardScreen(userName : String, khodamName : String, khodamImageUrl : String, khodamRarity : String, khodamDescription : String) {
    var screenSize by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    val boxModifier = Modifier
        .fillMaxSize()
        .onGloballyPositioned { coordinates ->
            screenSize = Pair(coordinates.size.width, coordinates.size.height)
            Log.d("[DEBUG]", "BOX SIZE: ${coordinates.size.width}, ${coordinates.size.height}")
        }

    Box (modifier = boxModifier) {
        IdentityCard(
            userName = userName,
            khodamName = khodamName,
            khodamImageUrl = khodamImageUrl,
            khodamRarity = khodamRarity,
            khodamDescription = khodamDescription
        )
    }
}

/**
 * Draws the card and its share button. The remembered state lasts across recompositions but not
 * across recreation of the activity. screenSize holds the card's size in pixels once it has been
 * laid out.
 */
@Composable
fun IdentityCard(userName : String, khodamName : String, khodamImageUrl : String, khodamRarity : String, khodamDescription : String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is the Compose host view, so drawing it paints all of its content from its top-left
    // corner, not only the card.
    val window = LocalView.current
    var cardBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var screenSize by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var isButtonVisible by remember { mutableStateOf(true) }

    Box (
        modifier = Modifier
    ) {
        Column (
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card's height is fixed at 250dp, and its width is the column width minus 10dp of
            // padding on each side. onGloballyPositioned stores that size in pixels after each
            // layout, and until the first layout screenSize stays null.
            val cardModifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .border(width = 2.dp, color = Color.Gray, shape = RoundedCornerShape(16.dp))
                .align(Alignment.End)
                .onGloballyPositioned { coordinates ->
                    screenSize = Pair(coordinates.size.width, coordinates.size.height)
                    Log.d("[DEBUG]", "CARD SIZE: ${coordinates.size.width}, ${coordinates.size.height}")
                }

            Card (
                modifier = cardModifier,
                shape = RoundedCornerShape(16.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column (
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "KARTU TANDA KHODAM (KTK)",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    Row (
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A weight of 1f gives the text column whatever width is left after the
                        // 16dp spacer and the 100dp image.
                        Column (
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier.weight(1f)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = "Name: ", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.weight(0.5f))
                                Text(text = userName, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = "Khodam: ", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.weight(0.5f))
                                Text(text = khodamName, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = "Jenis Khodam: ", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.weight(0.5f))
                                // The rarity is shown with a prefix, so "3" appears as "LEVEL 3".
                                Text(text = "LEVEL $khodamRarity", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.width(16.dp))
                        // The factory runs only when the ImageView is created, and there is no
                        // update block. A later change to khodamImageUrl therefore does not reload
                        // the image.
                        AndroidView (
                            factory = { context ->
                                ImageView(context).apply {
                                    // Hardware bitmaps cannot be drawn onto a software Canvas, so
                                    // they are turned off here. This lets view.draw in
                                    // drawScreenToBitmap include the loaded image.
                                    val imageLoader = ImageLoader.Builder(context)
                                        .allowHardware(false)
                                        .build()

                                    val request = ImageRequest.Builder(context)
                                        .data(khodamImageUrl)
                                        .target(this)
                                        .build()

                                    // Loading is asynchronous. A capture made before the load
                                    // finishes draws the ImageView without its picture.
                                    imageLoader.enqueue(request)
                                }
                            },
                            modifier = Modifier
                                .size(100.dp)
                                .border(width = 2.dp, color = Color.Gray)
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "Kartu ini berlaku sampai selama lamanya",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        if (isButtonVisible) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    scope.launch {
                        // The button is hidden first so that it does not appear in the saved
                        // image.
                        isButtonVisible = false // Hide the button before capturing the bitmap
                        cardBitmap = drawScreenToBitmap(window, screenSize)
                        // If screenSize is still null, nothing is saved and isButtonVisible stays
                        // false, so the button remains hidden.
                        if (cardBitmap != null) {
                            cardBitmap?.let { saveBitmapAsPNG(context, it) }
                            isButtonVisible = true // Show the button back if bitmap is not null
                        }
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
            ) {
                Text("Cetak & bagikan kartu", color = Color.White)
            }
        }
    }
}


/**
 * Makes an ARGB_8888 bitmap 30 px larger than the measured card in each direction and draws the
 * whole view into it from the view's origin. For example, a size of (1000, 688) gives a 1030×718
 * bitmap of about 2.96 MB. Anything the view draws outside that area is clipped.
 */
private fun drawScreenToBitmap(view: View, size: Pair<Int, Int>?): Bitmap? {
    // A null size means the card has not been laid out yet, and the caller then skips saving.
    if (size == null) return null

    val bitmap = Bitmap.createBitmap(size.first + 30, size.second + 30, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    view.draw(canvas)

    return bitmap
}

/**
 * Shows a progress toast, writes the bitmap as a PNG to khodamku/identity_card.png inside
 * filesDir, and opens a share chooser for a content URI to that file. The URI comes from a
 * FileProvider whose authority is the package name plus ".provider". If no provider with that
 * authority covers the file, getUriForFile throws, and the catch below handles it.
 */
private fun saveBitmapAsPNG(context: Context, bitmap: Bitmap) {
    Toast.makeText(context, "Mencetak kartu tanda khodam anda..", Toast.LENGTH_LONG).show()
    try {

        // The copy, not the caller's bitmap, is the one compressed and written.
        val bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, false)

        // filesDir is the app's private internal storage, and writing there does not depend on the
        // storage permission requested in onCreate.
        val khodamkuDirectory = File(context.filesDir, "khodamku")
        if (!khodamkuDirectory.exists()) {
            khodamkuDirectory.mkdirs()
        }

        // The file name never changes, so each share overwrites the previous card image.
        val imageFile = File(khodamkuDirectory, "identity_card.png")
        // use closes the stream after the block, which is after the chooser has been started. The
        // quality value of 100 has no effect, because PNG is lossless.
        FileOutputStream(imageFile).use { out ->
            bitmapCopy.compress(Bitmap.CompressFormat.PNG, 100, out)
            imageFile.setReadable(true, false)

            // The receiving app gets a content URI instead of a file path. The URI points into the
            // provider's mapped directory.
            val imageUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                imageFile
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                putExtra(Intent.EXTRA_TEXT, "Cek Kartu Tanda Khodam gue guys! Cek punya kalian di aplikasi Khodamku #khodamku")
                // This flag gives the chosen app temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(Intent.createChooser(shareIntent, "Share Identity Card"))
        }
        // The success toast appears as soon as the chooser opens, not after the user has actually
        // shared.
        Toast.makeText(context, "Cetak berhasil!", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // This catch takes any exception from creating the directory, compressing the image,
        // looking up the URI or launching the chooser.
        Toast.makeText(context, "Gagal mencetak kartu tanda khodam anda, pastikan aplikasi mempunyai izin terhadap penyimpanan!", Toast.LENGTH_LONG).show()
        Log.e("[SAVE IMAGE]", "ERROR SAVING IMAGE", e)
    }
}


/**
 * The theme block is empty, so the preview shows only the background.
 */
@Preview(showBackground = true)
@Composable
fun IdentityCardPreview() {
    KhodamkuTheme(darkTheme = true) {
    }
}
