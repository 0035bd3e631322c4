/*
 * The activity-result contracts MainActivity registers, by kind: 1 creates a document under a
 * suggested name, 2 opens a document of the given MIME types, 3 picks an image from a PickRequest.
 * Each hands on to androidx.activity's own contract.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import result.PickRequest;

public final class q_2 extends ActivityResultContract<Object, Uri> {
    public final int kind;
    private final ActivityResultContract contract;

    public q_2(int kind) {
        this.kind = kind;
        if (kind == 1) {
            contract = new ActivityResultContracts.CreateDocument("application/octet-stream");
        } else if (kind == 2) {
            contract = new ActivityResultContracts.OpenDocument();
        } else {
            contract = new ActivityResultContracts.PickVisualMedia();
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        if (input instanceof PickRequest) {
            input = new PickVisualMediaRequest.Builder().setMediaType(((PickRequest) input).mediaType).build();
        }
        return contract.createIntent(context, input);
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        return (Uri) contract.parseResult(resultCode, intent);
    }
}
