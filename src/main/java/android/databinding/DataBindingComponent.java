package android.databinding;

// Made by the data binding compiler in an app build. The bindings here use only static
// binding adapters, so it declares no getters.
public interface DataBindingComponent {
}
