package ru.lorravel.app.mvvm.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import logging.LoggerDefaults;
import resources.ResourcesAccessorKt;

import ru.lorravel.app.appearance.Customizable;
import ru.lorravel.app.appearance.CustomizableViews;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.views.activities.AbstractPayControlActivity;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * Абстрактный класс фрагмента приложения, определяющий один экран
 * Имеет привязку к конкретному макету и необходимую ссылку на модель-представление
 */
public abstract
        class AbstractPayControlFragment
        <BINDING extends ViewBinding,
                VIEW_MODEL extends AbstractPayControlViewModel>
        extends Fragment
        implements Logger, ResourcesAccessor, Customizable {

    /** Привязка к представлению для данного фрагмента */
    BINDING mBinding;

    /**
     * Модель-представление,
     * предназда для извлечения данной с последующей обработкой
     * в контексте всего приложения
     */
    VIEW_MODEL mViewModel;

    /**
     * Конструктор фрагмента
     */
    public AbstractPayControlFragment() {
        // getClass() gives the concrete subclass, so each screen logs its own name when
        // constructed.
        ms(getClass().getSimpleName()+"()");
    }

    @NonNull
    @Override
    public View[] getCustomizableViews() {
        // This is the default list of views the theme is applied to; subclasses override it with
        // their own.
        return CustomizableViews.getViews(this);
    }

    @Override
    public float getDimension(int resource_id) {
        return ResourcesAccessorKt.getDimension(this, resource_id);
    }

    /**
     * Хелпер для получения доступа ко вмещающей деятельности
     * с конкретизацией модели-представления для данной,
     * так как код обращения в нескольких местах нуждается
     * в явном касте до родительского класса деятельности,
     * что занимает много строк кода
     * @return ссылка на хоста-родителя, или NULL - если приведение не удалось
     */
    @Nullable
    public AbstractPayControlActivity<?, VIEW_MODEL> getHostActivity() {
        try {
            // Because of type erasure this cast checks only the activity's raw class; the
            // VIEW_MODEL argument is not verified at run time.
            return (AbstractPayControlActivity<?, VIEW_MODEL>) getActivity();
        }
        catch (ClassCastException classCastException) {
            // A failed cast is logged, and the method falls through to return null.
            e(
                    "Caught exception while casting FragmentActivity " +
                            "to PayControlActivity<?, VIEW_MODEL>",
                    classCastException);
        }
        return null;
    }

    @Override
    public String getQuantityString(int resource_id, int quantity) {
        return ResourcesAccessorKt.getQuantityString(this, resource_id, quantity);
    }

    /**
     * Геттер для получения ссылки на модель-представление
     * конкретного количеством для данного экрана
     * @return ссылка на модель-представление
     */
    public VIEW_MODEL getViewModel() {
        return mViewModel;
    }

    @Override
    public void i(String s) {
        LoggerDefaults.i(this, s);
    }

    /**
     * Метод, вызываемый для инициализации представления фрагмента
     * Всегда вызывается в методе {@link #onViewCreated(View, Bundle)}
     */
    protected void initializeViews() {
        // Subclasses override this to set up their views; the base version only logs.
        i("Default implementation of initialiseViews() - nothing is done");
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessorKt.isOnline(this);
    }

    @Override
    public void mf(String s) {
        LoggerDefaults.mf(this, s);
    }

    @Override
    public void ms(String s) {
        LoggerDefaults.ms(this, s);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Setup callbacks log after super and teardown callbacks log before super, so on both
        // paths the log order follows the lifecycle order.
        super.onAttach(context);
        ms("onAttach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ms("onCreate()");
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        ms("onCreateView()");
        // mBinding is assigned before onViewCreated runs, and subclasses read it there in
        // initializeViews.
        mBinding = getViewBinding(inflater, container);
        return mBinding.getRoot();
    }

    @Override
    public void onDestroy() {
        ms("onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        ms("onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        ms("onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        ms("onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ms("onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        ms("onStart()");
    }

    @Override
    public void onStop() {
        ms("onStop()");
        super.onStop();
    }

    /**
     * Переопределение базового метода,
     * где также осуществляются преобразование
     * модели-представления в принимаемый класс,
     * а также вызывается метод инициализации
     * представления {@link #initializeViews()},
     * подписка на событие изменения приложения
     * и затем применение текущей темы к представлению фрагмента
     * @param view Ссылка на корневой макет, назодящийся контейнере
     */
    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ms("onViewCreated()");
        // The provider is scoped to the activity, so every fragment of that activity gets the same
        // instance of the view model class named by the host. This must come before
        // initializeViews, which reads mViewModel.
        mViewModel = new ViewModelProvider(requireActivity())
                .get(getHostActivity().getViewModelClass());
        initializeViews();
        // Posted to the root view's queue, so theming runs on a later main-thread pass, after the
        // current lifecycle callback has returned.
        mBinding.getRoot()
                .post(() -> ThemesManager.getInstance()
                        .applyTheme(getHostActivity(), getCustomizableViews()));
        // Only ThemeMustBeReapplied triggers a new theme pass, and every other event is ignored.
        // The owner is the fragment's view lifecycle, not the activity.
        mViewModel.getAppEvent().observe(getViewLifecycleOwner(), appEvent -> {
            if (appEvent == AppEvent.ThemeMustBeReapplied)
                ThemesManager.getInstance()
                        .applyTheme(getHostActivity(), getCustomizableViews());
        });
    }

    /**
     * Метод для получения тега для логгирования
     */
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public void v(String s) {
        LoggerDefaults.v(this, s);
    }

    @Override
    public void w(String s) {
        LoggerDefaults.w(this, s);
    }

    @Override
    public void d(String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void e(String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void w(String s, Throwable throwable) {
        LoggerDefaults.w(this, s, throwable);
    }

    @Override
    public void e(String s, Throwable throwable) {
        LoggerDefaults.e(this, s, throwable);
    }

    @Override
    public void e(SdkError sdkError) {
        LoggerDefaults.e(this, sdkError);
    }

    /**
     * Метод, вызываемый при инициализации представления
     * В зависимости от потомка возвращается собвственная привязка к макету
     * @param inflater LayoutInflater
     * @param container Контейнер, вмещающий представление
     * @return Привязка к макету конкретного фрагмента
     */
    protected abstract BINDING getViewBinding
            (LayoutInflater inflater, ViewGroup container);
}
