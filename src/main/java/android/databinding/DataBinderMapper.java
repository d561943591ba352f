package android.databinding;

import com.E.L.I.lab.dev3939.andapps059.R;
import com.E.L.I.lab.dev3939.andapps059.bindings.TrackItemBinding;

// Made by the data binding compiler in an app build: maps the bound layouts to their
// binding classes for DataBindingUtil and ViewStubProxy. The four track rows share
// TrackItemBinding.
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch (layoutId) {
            case R.layout.audio_list_row_audio151839:
            case R.layout.audio_list_row_audio151850:
            case R.layout.audio_list_row_audio151888:
            case R.layout.audio_list_row_audio151890:
                return new TrackItemBinding(bindingComponent, view);
        }
        return null;
    }

    android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/audio_list_row_audio151839_0":
                return R.layout.audio_list_row_audio151839;
            case "layout/audio_list_row_audio151850_0":
                return R.layout.audio_list_row_audio151850;
            case "layout/audio_list_row_audio151888_0":
                return R.layout.audio_list_row_audio151888;
            case "layout/audio_list_row_audio151890_0":
                return R.layout.audio_list_row_audio151890;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        switch (id) {
            case 0:
                return "_all";
            case 21:
                return "itemBinding";
            case 26:
                return "item";
            case 30:
                return "viewModel";
            case 42:
                return "position";
        }
        return null;
    }
}
