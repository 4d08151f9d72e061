<!DOCTYPE html>
<html><head><title>Acme Gimbal</title></head><body>
<div class="flexslider"><ul class="slides">
<li class="clone" aria-hidden="true"><a href="/product/rider-m.html?lang=en"><img src="/images/banner-2.png" alt="Rider-M"></a></li>
<li><a href="/product/crane-m.html?lang=en"><img src="/images/banner-1.png" alt="Crane-M"></a></li>
<li><a href="/product/rider-m.html?lang=en"><img src="/images/banner-2.png" alt="Rider-M"></a></li>
</ul></div>
</body></html>
